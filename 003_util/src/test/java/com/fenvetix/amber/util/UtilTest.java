/*
 * Exercises the utility classes one feature per test: hex dumps and codecs, GUID text, command
 * chains, path expressions and conversion, throttling, batching triggers, reflective runnables,
 * class loading outside OSGi, finalizable references, soft thread locals and benchmarks, and a
 * thread pool managed by a Spring context. Tests that check printed output capture System.out
 * through run.
 */
package com.fenvetix.amber.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetix.amber.util.chain.Chain;
import com.fenvetix.amber.util.chain.Command;
import com.fenvetix.amber.util.chain.CommandChain;
import com.fenvetix.amber.util.mts.DelayedLengthTrigger;
import com.fenvetix.amber.util.mts.MethodRunnable;
import com.fenvetix.amber.util.mts.Throttler;
import com.fenvetix.amber.util.ref.FinalizableWeakReference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.time.Instant;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

class UtilTest {

    /**
     * Swaps System.out for an auto-flushing buffer and puts the original back in finally, even
     * when the program throws. The captured bytes are decoded with the platform default charset.
     */
    static String run(Runnable program) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            program.run();
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    void hexDumpAndCodec() throws Exception {
        byte[] bytes = "Hello, hex dump of more than sixteen bytes".getBytes("UTF-8");
        String dump = Hex.toDumpString(bytes);
        // The dump must start with an eight-digit zero offset followed by the first bytes in hex,
        // must contain the text itself, and must read back to the same bytes.
        assertTrue(dump.startsWith("00000000  48 65 6c 6c"), dump);
        assertTrue(dump.contains("Hello, hex dump "), dump);
        assertArrayEquals(bytes, Hex.readDumpStream(new ByteArrayInputStream(dump.getBytes("UTF-8"))));
        // Without arguments, main prints usage. With a missing file, it prints the not-found
        // message.
        assertTrue(run(() -> Hex.main(new String[0])).startsWith("usage:"));
        assertEquals("File \"no-such-file\" not found", run(() -> Hex.main(new String[] { "no-such-file" })).trim());

        assertEquals("1A2B3C4D", Hex.encodeInt(0x1A2B3C4D));
        assertEquals(0x1A2B3C4D, Hex.decodeInt("1A2B3C4D"));
        // -2 checks that a negative long survives encodeLong and decodeLong.
        assertEquals(-2L, Hex.decodeLong(Hex.encodeLong(-2L)));
        assertArrayEquals(bytes, Hex.decode(Hex.encode(bytes)));
        // A mutable list must come back equal after encodeObject and decodeObject.
        assertEquals(Arrays.asList("x", 1), Hex.decodeObject(Hex.encodeObject(new ArrayList<Object>(Arrays.asList("x", 1)))));
        assertThrows(IllegalArgumentException.class, () -> Hex.decode("ABC"));
    }

    @Test
    void guid() {
        String a = new GUID().toString();
        // Four uppercase hex groups of 8, 4, 4 and 4 digits, then one more group of any length.
        // Two new GUIDs must differ.
        assertTrue(a.matches("[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]+"), a);
        assertNotEquals(a, new GUID().toString());
    }

    /**
     * Records in before passing the list on, and out after the rest of the chain returns.
     */
    static class Recorder implements Command<List<String>, RuntimeException> {
        public void exec(List<String> log, Chain<List<String>, RuntimeException> chain) {
            log.add("in");
            chain.exec(log);
            log.add("out");
        }
    }

    @Test
    void commandChain() {
        // The lambda is the root command, and the expected order shows it runs after every named
        // command.
        CommandChain<List<String>, RuntimeException> chain = new CommandChain<List<String>, RuntimeException>(
                log -> log.add("root"));
        chain.append("b", (log, c) -> { log.add("b"); c.exec(log); });
        chain.prepend("a", (log, c) -> { log.add("a"); c.exec(log); });
        chain.append("b2", (log, c) -> { log.add("b2"); c.exec(log); }, "b");
        List<String> log = new ArrayList<String>();
        chain.exec(log);
        // a comes first although it was prepended after b was appended, and b2, appended with b as
        // its third argument, follows b.
        assertEquals(Arrays.asList("a", "b", "b2", "root"), log);
        // A name already in the chain and an anchor name not in it both raise
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> chain.append("a", new Recorder()));
        assertThrows(IllegalArgumentException.class, () -> chain.prepend("x", new Recorder(), "missing"));

        String out = run(() -> {
            try {
                com.fenvetix.amber.util.chain.Test.main(new String[0]);
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
        });
        // Each ENTER line has its EXIT in reverse order, so each command wraps the ones after it.
        assertTrue(out.contains("ENTER #00\nENTER #A0\nENTER #A\nENTER #AA\nENTER #B\nENTER #C\nENTER #D\nENTER #E0\nENTER #E\nENTER #EE\n"
                + "EXIT #EE\nEXIT #E\nEXIT #E0\nEXIT #D\nEXIT #C\nEXIT #B\nEXIT #AA\nEXIT #A\nEXIT #A0\nEXIT #00\n"), out);
    }

    /**
     * values has a getter but no setter, so a write to values.e must go into the map itself, while
     * name is written through its setter.
     */
    public static class Bean {
        private Map<String, Object> values = new HashMap<String, Object>();
        private String name;

        public Map<String, Object> getValues() {
            return values;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    @Test
    void expressionsAndConversion() {
        Bean bean = new Bean();
        bean.getValues().put("d", "ok");
        assertEquals("ok", Expression.DEFAULT.getValue("values.d", bean, null));
        // Stepping past the String ok yields null, not an exception.
        assertNull(Expression.DEFAULT.getValue("values.d.e", bean, null));
        Map<String, Object> vars = new HashMap<String, Object>();
        vars.put("values", bean.getValues());
        // With a null stack, the same path resolves from vars.
        assertEquals("ok", Expression.DEFAULT.getValue("values.d", null, vars));
        Expression.DEFAULT.setValue("name", bean, "n1");
        Expression.DEFAULT.setValue("values.e", bean, "v");
        assertEquals("n1", bean.getName());
        assertEquals("v", bean.getValues().get("e"));
        assertFalse(run(() -> TestExpr.main(new String[0])).contains("fail"));

        assertEquals(Integer.valueOf(42), Conversion.DEFAULT.convert("42", Integer.class));
        assertEquals(Long.valueOf(7), Conversion.DEFAULT.convert(7.0d, Long.class));
        // BigDecimal equals compares scale, so the parsed value must be 1234.5 with one decimal,
        // not 1234.50.
        assertEquals(new BigDecimal("1234.5"), Conversion.DEFAULT.convert("1,234.50", BigDecimal.class, "#,##0.00"));
        assertEquals("1,234.50", Conversion.DEFAULT.convert(1234.5, String.class, "#,##0.00"));
        // The explicit +0000 zone makes the parsed date independent of the default time zone.
        assertEquals(Date.from(Instant.parse("2026-12-17T00:00:00Z")),
                Conversion.DEFAULT.convert("2026-12-17 +0000", Date.class, "yyyy-MM-dd Z"));
        Date before1970 = Date.from(Instant.parse("1965-05-01T10:00:00Z"));
        // A date before 1970 has negative millis, and the expected text uses SimpleDateFormat in
        // the default zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(before1970),
                Conversion.DEFAULT.convert(before1970, String.class, "yyyy-MM-dd HH:mm"));
        // Unparsable text and an object with no conversion both raise ConversionException.
        assertThrows(ConversionException.class, () -> Conversion.DEFAULT.convert("x", Integer.class));
        assertThrows(ConversionException.class, () -> Conversion.DEFAULT.convert(new Object(), Integer.class));
    }

    @Test
    void throttlerWaitsOrRejects() {
        Throttler waiting = new Throttler(2, 200);
        long start = System.currentTimeMillis();
        for (int i = 0; i < 5; i++) {
            waiting.throttling(1);
        }
        // Five single acquisitions under Throttler(2, 200) must take at least 350 ms, so the
        // throttler made callers wait.
        assertTrue(System.currentTimeMillis() - start >= 350);
        Throttler rejecting = new Throttler(new Throttler.RejectHandler(), 2, 1000);
        rejecting.throttling(2);
        // After taking 2 at once, a further 1 must throw Rejected.
        assertThrows(Throttler.Rejected.class, () -> rejecting.throttling(1));
        assertTrue(run(() -> {
            try {
                Throttler.main();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).matches("(?s)finished: \\d+, fail:\\d+\\s*"));
    }

    @Test
    void delayedLengthTriggerBatches() throws Exception {
        final List<List<Integer>> batches = new CopyOnWriteArrayList<List<Integer>>();
        final CountDownLatch two = new CountDownLatch(2);
        DelayedLengthTrigger<Integer> trigger = new DelayedLengthTrigger<Integer>(3, 200, hits -> {
            batches.add(hits);
            two.countDown();
        });
        trigger.start();
        trigger.offer(1);
        trigger.offer(2);
        trigger.offer(3);
        trigger.offer(4);
        assertTrue(two.await(5, TimeUnit.SECONDS));
        // Three offers fill the first batch of length 3. The fourth arrives alone in a second
        // batch, which the latch waits for.
        assertEquals(Arrays.asList(1, 2, 3), batches.get(0));
        assertEquals(Arrays.asList(4), batches.get(1));
        trigger.stop();

        // a trigger that throws on a timed flush does not stop later timed flushes
        final CountDownLatch later = new CountDownLatch(1);
        DelayedLengthTrigger<Integer> failing = new DelayedLengthTrigger<Integer>(10, 100, hits -> {
            if (hits.contains(1)) {
                throw new IllegalStateException("fire");
            }
            later.countDown();
        });
        failing.start();
        failing.offer(1);
        // The pause lets the batch holding 1 be flushed and throw before 2 is offered, so only a
        // later batch can count the latch down.
        Thread.sleep(500);
        failing.offer(2);
        assertTrue(later.await(5, TimeUnit.SECONDS));
        failing.stop();
    }

    public static class Target {
        public void fail() {
            throw new IllegalArgumentException("own");
        }
    }

    @Test
    void methodRunnableRethrowsUnwrapped() throws Exception {
        MethodRunnable runnable = new MethodRunnable(new Target(), "fail");
        // The exception thrown by the target method surfaces as itself, with its own message, not
        // wrapped.
        assertEquals("own", assertThrows(IllegalArgumentException.class, runnable::run).getMessage());
    }

    @Test
    void classLoadingOutsideOsgi() throws Exception {
        assertFalse(ClassHelper.isOsgi());
        assertSame(String.class, ClassHelper.forName("java.lang.String", null));
        assertNull(ClassHelper.getBundle(String.class));
        // Every call on the proxy returns the invoked method's name, so toString returns toString.
        Object proxy = ClassHelper.createProxy((p, m, a) -> m.getName(), Runnable.class, Comparable.class);
        assertTrue(proxy instanceof Runnable && proxy instanceof Comparable);
        assertEquals("toString", proxy.toString());
    }

    static class Tracked extends FinalizableWeakReference<Object> {
        final CountDownLatch done;

        Tracked(Object referent, CountDownLatch done) {
            super(referent);
            this.done = done;
        }

        public void finalizeReferent() {
            done.countDown();
        }
    }

    @Test
    void finalizableReference() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The test keeps no other reference to the new object, so collection may clear it. The
        // loop asks for collection up to 50 times, waiting 100 ms each time.
        Tracked ref = new Tracked(new Object(), done);
        for (int i = 0; i < 50 && done.getCount() > 0; i++) {
            System.gc();
            done.await(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(0, done.getCount());
        // Once finalizeReferent has run, get must return null.
        assertNull(ref.get());
    }

    @Test
    void softThreadLocalAndBench() throws Exception {
        final List<Object> resets = new ArrayList<Object>();
        final AbstractSoftThreadLocal local = new AbstractSoftThreadLocal() {
            protected Object create() {
                return new StringBuilder();
            }

            protected void reset(Object o) {
                resets.add(o);
            }
        };
        Object mine = local.get();
        assertSame(mine, local.get());
        // Two get calls on this thread return one object, and reset must have run exactly once.
        assertEquals(1, resets.size());
        final Object[] other = new Object[1];
        Thread t = new Thread(() -> other[0] = local.get());
        t.start();
        t.join();
        assertNotEquals(mine, other[0]);

        String out = run(() -> Bench.test("sum", () -> 1 + 1, 1000, 2));
        // The header shows sum and 2000/2 for the arguments 1000 and 2, followed by the elapsed
        // time and rate.
        assertTrue(out.matches("(?s)sum\\s+2000/2, elapse:.*rate:.*\\(.*\\)ms\\s*"), out);
    }

    @Test
    void jdk15ThreadPoolAsSpringBean() throws Exception {
        GenericApplicationContext context = new GenericApplicationContext();
        // The name property reaches the pool through Spring's property binding, and refresh
        // creates the bean.
        context.registerBean("pool", Jdk15ThreadPool.class, bd -> bd.getPropertyValues().add("name", "worker"));
        context.refresh();
        Jdk15ThreadPool pool = context.getBean(Jdk15ThreadPool.class);
        final String[] names = new String[2];
        final CountDownLatch done = new CountDownLatch(2);
        // names is written on pool threads and read after await, and the latch makes those writes
        // visible.
        pool.exec(() -> { names[0] = Thread.currentThread().getName(); done.countDown(); });
        pool.exec(() -> { names[1] = Thread.currentThread().getName(); done.countDown(); }, "job-1");
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // An unnamed task runs on a thread whose name starts with worker::, and a named one runs
        // under its own name, job-1.
        assertTrue(names[0].startsWith("worker::"), names[0]);
        assertEquals("job-1", names[1]);
        context.close();
        // Closing the context must shut down the pool's executor.
        assertTrue(pool.getExecutor().isShutdown());
    }
}
