/*
 * Tests the task package: triggers that compute the next run time, two ConfigurableTaskScheduler
 * implementations, the hashed-wheel executor, adapters over java.util.concurrent executors and a
 * blocking thread pool. Trigger tests call nextExecutionTime directly with fixed millisecond
 * times, so they need no threads. Scheduler tests wait on latches for a number of runs, then
 * cancel or shut down and check that runs stop and later submissions are refused. runsAndCancels
 * is given a scheduler not yet initialized, since it sets the name before calling initialize.
 */
package com.fenvetix.amber.util.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetix.amber.util.task.adapter.ExecutorAdapter;
import com.fenvetix.amber.util.task.adapter.TaskExecutorAdapter;
import com.fenvetix.amber.util.task.adapter.TaskSchedulerAdapter;
import com.fenvetix.amber.util.task.impl.BlockingThreadPoolExecutor;
import com.fenvetix.amber.util.task.impl.ConfigurableTaskScheduler;
import com.fenvetix.amber.util.task.impl.CronTrigger;
import com.fenvetix.amber.util.task.impl.HashedWheelTaskScheduler;
import com.fenvetix.amber.util.task.impl.PeriodicTrigger;
import com.fenvetix.amber.util.task.impl.RangeTrigger;
import com.fenvetix.amber.util.task.impl.ScheduledHashedWheelExecutor;
import com.fenvetix.amber.util.task.impl.SimpleTaskExecutor;
import com.fenvetix.amber.util.task.impl.TestScheduler;
import com.fenvetix.amber.util.task.impl.ThreadPoolTaskScheduler;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TaskTest {

    @Test
    void triggers() {
        // Period 1000 ms, start 5000, end 9000.
        PeriodicTrigger periodic = new PeriodicTrigger(1000, new Date(5000), new Date(9000));
        // Before the start the first run is the start itself, so 1000 moves up to 5000.
        assertEquals(5000, periodic.nextExecutionTime(new Date(1000)).getTime());
        // 8000 plus the 1000 ms period is 9000, equal to the end, which is still allowed.
        assertEquals(9000, periodic.nextExecutionTime(new Date(8000)).getTime());
        // 8500 plus 1000 is 9500, past the end of 9000, so there is no further run.
        assertNull(periodic.nextExecutionTime(new Date(8500)));
        assertNull(periodic.nextExecutionTime(new Date(9001)));
        // Delays of 30 and 60 seconds, counted from a start of 100000 ms.
        RangeTrigger range = new RangeTrigger(new long[] { 30, 60 }, TimeUnit.SECONDS, new Date(100000));
        // From time 0 the first delay counts from the start: 100000 + 30000 = 130000.
        assertEquals(130000, range.nextExecutionTime(new Date(0)).getTime());
        // From 130000 the second delay gives 130000 + 60000 = 190000.
        assertEquals(190000, range.nextExecutionTime(new Date(130000)).getTime());
        // Once both delays are used the trigger yields nothing more.
        assertNull(range.nextExecutionTime(new Date(190000)));
        // Fires daily at 09:00 UTC; the third argument (start) is null and the fourth is an end
        // bound.
        CronTrigger cron = new CronTrigger("0 0 9 * * ?", TimeZone.getTimeZone("UTC"), null, Date.from(Instant.parse("2026-12-20T00:00:00Z")));
        // After 10:00 on one day, the next 09:00 is the following morning.
        assertEquals(Date.from(Instant.parse("2026-12-19T09:00:00Z")), cron.nextExecutionTime(Date.from(Instant.parse("2026-12-18T10:00:00Z"))));
        // The next 09:00 after this time lies past the end bound, so null.
        assertNull(cron.nextExecutionTime(Date.from(Instant.parse("2026-12-19T10:00:00Z"))));
    }

    @Test
    void threadPoolSchedulerRunsNamedAndCancels() throws Exception {
        runsAndCancels(new ThreadPoolTaskScheduler());
    }

    @Test
    void hashedWheelSchedulerRunsNamedAndCancels() throws Exception {
        HashedWheelTaskScheduler scheduler = new HashedWheelTaskScheduler();
        // The wheel fires only on tick boundaries, so a 10 ms tick keeps it much finer than the
        // helper's 50 ms period.
        scheduler.setTickDuration(10);
        runsAndCancels(scheduler);
    }

    private void runsAndCancels(ConfigurableTaskScheduler scheduler) throws Exception {
        // The name becomes the worker thread prefix, checked below with startsWith.
        scheduler.setName("sched-");
        scheduler.initialize();
        final List<String> threads = new CopyOnWriteArrayList<String>();
        final CountDownLatch three = new CountDownLatch(3);
        ScheduledFuture<?> future = scheduler.schedule(new Runnable() {
            public void run() {
                threads.add(Thread.currentThread().getName());
                three.countDown();
            }
        }, new PeriodicTrigger(50));
        assertTrue(three.await(5, TimeUnit.SECONDS));
        // cancel(false) lets a run already under way finish but stops further scheduling.
        future.cancel(false);
        // The first sleep lets any run already under way finish; the count taken after it must not
        // change during the second sleep.
        Thread.sleep(300);
        int runs = threads.size();
        Thread.sleep(300);
        assertEquals(runs, threads.size());
        assertTrue(threads.get(0).startsWith("sched-"), threads.get(0));
        scheduler.shutdown();
        // After shutdown a new schedule call is refused with TaskRejectedException.
        assertThrows(TaskRejectedException.class, () -> scheduler.schedule(() -> { }, new PeriodicTrigger(50)));
    }

    @Test
    void noRepeatIsLostWhenTheFirstRunComesAtOnce() throws Exception {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setPoolSize(2);
        scheduler.initialize();
        final CountDownLatch runs = new CountDownLatch(2000);
        for (int i = 0; i < 1000; i++) {
            // Each RangeTrigger has two delays, the first 0, so every task runs twice and 1000
            // tasks must count the latch down 2000 times.
            scheduler.schedule(runs::countDown, new RangeTrigger(new long[] { 0, 30 }, null));
        }
        // If the wait times out, the message reports how many expected runs never happened.
        assertTrue(runs.await(10, TimeUnit.SECONDS), runs.getCount() + " runs lost");
        scheduler.shutdown();
    }

    @Test
    void hashedWheelFuturesGiveResultsAndDelays() throws Exception {
        ScheduledHashedWheelExecutor wheel = new ScheduledHashedWheelExecutor(64, 10, TimeUnit.MILLISECONDS)
                .withExecutor(Executors.newSingleThreadExecutor());
        ScheduledFuture<String> result = wheel.schedule(() -> "done", 50, TimeUnit.MILLISECONDS);
        ScheduledFuture<?> later = wheel.schedule(() -> { }, 10, TimeUnit.SECONDS);
        // A ten-second task still reports over nine seconds left, and it sorts after the 50 ms
        // task.
        assertTrue(later.getDelay(TimeUnit.MILLISECONDS) > 9000);
        assertTrue(later.compareTo(result) > 0);
        assertEquals("done", result.get(5, TimeUnit.SECONDS));
        // The ten-second task has not run, so cancel succeeds.
        assertTrue(later.cancel(false));
        wheel.shutdown();
        assertTrue(wheel.awaitTermination(5, TimeUnit.SECONDS));
    }

    @Test
    void repeatingErrorGoesToHandlerAndScheduleGoesOn() throws Exception {
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        TaskSchedulerAdapter scheduler = new TaskSchedulerAdapter(executor);
        final List<Throwable> errors = new CopyOnWriteArrayList<Throwable>();
        // Errors thrown by the task go to this handler, and the repeating schedule carries on.
        scheduler.setErrorHandler(new ErrorHandler() {
            public void handleError(Throwable t) {
                errors.add(t);
            }
        });
        final CountDownLatch twice = new CountDownLatch(2);
        ScheduledFuture<?> future = scheduler.schedule(new Runnable() {
            public void run() {
                twice.countDown();
                // Every run throws; the latch reaching zero shows a second run was scheduled after
                // the first failed.
                throw new IllegalStateException("boom");
            }
        }, new PeriodicTrigger(20));
        assertTrue(twice.await(5, TimeUnit.SECONDS));
        future.cancel(false);
        assertEquals("boom", errors.get(0).getMessage());
        executor.shutdownNow();
    }

    @Test
    void testSchedulerProgramRunsToItsEnd() {
        // Runs TestScheduler's main program; the test passes if main returns without throwing.
        TestScheduler.main(new String[0]);
    }

    @Test
    void executors() throws Exception {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
                new java.util.concurrent.LinkedBlockingQueue<Runnable>());
        TaskExecutorAdapter adapter = new TaskExecutorAdapter(pool);
        assertEquals("x", adapter.submit(() -> "x").get());
        pool.shutdown();
        // Once the wrapped pool is shut down, its rejection surfaces as TaskRejectedException.
        assertThrows(TaskRejectedException.class, () -> adapter.execute(() -> { }));
        final String[] ran = new String[1];
        // SimpleTaskExecutor runs the task on the calling thread, so the recorded name is this
        // test thread's own.
        new ExecutorAdapter(new SimpleTaskExecutor()).execute(() -> ran[0] = Thread.currentThread().getName());
        assertSame(Thread.currentThread().getName(), ran[0]);

        BlockingThreadPoolExecutor blocking = new BlockingThreadPoolExecutor(1, 1000, 1, 50,
                Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
        final CountDownLatch release = new CountDownLatch(1);
        blocking.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // While the only worker waits on the latch, a second submission is refused with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> blocking.execute(() -> { }));
        release.countDown();
        final CountDownLatch second = new CountDownLatch(1);
        // After release the worker is free, and a new task runs.
        blocking.execute(second::countDown);
        assertTrue(second.await(5, TimeUnit.SECONDS));
        blocking.shutdown();
    }
}
