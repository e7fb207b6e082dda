/*
 * Drives JxELService.INSTANCE.getValue with dotted paths over nested maps and over two bean
 * classes, printing "fail" or "fail1" whenever a result differs from what is expected. simple runs
 * each check once, test repeats them through Bench.test with a count of 100000 and 1, and testM
 * repeats them with 100 as the last argument, so the same shared maps and beans are read from many
 * threads. Across the checks, getValue is expected to find a path in a map passed as either the
 * second or the third argument, and to reach the "d" entry of values on A and B.
 */
package com.fenvetix.amber.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class TestExpr {

    /**
     * The no-arg constructor fills values with "d" -> "ok", which the "values.d" checks expect to
     * find.
     */
    public static class A {
        Map<String, Object> values = new HashMap<String, Object>();

        A() {
            values.put("d", "ok");
        }
        
        /**
         * Leaves values empty, so "values.d" has nothing to find on an instance made this way.
         */
        A(int i){
            
        }

        public Map<String, Object> getValues() {
            return values;
        }
    }

    /**
     * Same shape as A but an unrelated type, so the "values.d" checks cover two distinct classes.
     */
    public static class B {
        Map<String, Object> values = new HashMap<String, Object>();

        B() {
            values.put("d", "ok");
        }

        public Map<String, Object> getValues() {
            return values;
        }

    }

    /**
     * Runs the single-pass checks first, then the single-argument benchmark, then the 100-argument
     * one.
     */
    public static void main(String[] args) {
        simple();
        test();
        testM();
    }

    public static void simple() {
        A a = new A();
        B b = new B();
        // Nests b inside a's values under "vb"; the checks below do not read it.
        a.getValues().put("vb", b);

        Map<String, Object> bb = new HashMap<String, Object>();
        Map<String, Object> bb1 = new HashMap<String, Object>();
        bb.put("str", bb1);
        bb1.put("d", "ok1");

        // val stays empty so "a.b" is expected to give null, while val1 holds {"a": {"b": "test"}}
        // so "a.b" is expected to give "test".
        Map<String, Object> val = new HashMap<String, Object>();
        Map<String, Object> val1 = new HashMap<String, Object>();
        Map<String, Object> v1 = new HashMap<String, Object>();
        val1.put("a", v1);
        v1.put("b", "test");

        // These two checks pass the map as the second argument with null as the third.
        if (JxELService.INSTANCE.getValue("a.b", val, null) != null) {
            System.out.println("fail");
        }
        if (!"test".equals(JxELService.INSTANCE.getValue("a.b", val1, null))) {
            System.out.println("fail1");
        }

        // Same lookups with the map as the third argument and null as the second.
        if (JxELService.INSTANCE.getValue("a.b", null, val) != null) {
            System.out.println("fail");
        }
        if (!"test".equals(JxELService.INSTANCE.getValue("a.b", null, val1))) {
            System.out.println("fail1");
        }

        // Expects "ok", the entry the no-arg constructor put into values, for both A and B.
        if (!"ok".equals(JxELService.INSTANCE.getValue("values.d", a, null))) {
            System.out.println("fail");
        }
        if (!"ok".equals(JxELService.INSTANCE.getValue("values.d", b, null))) {
            System.out.println("fail1");
        }
    }

    public static void test() {
        final A a = new A();
        final B b = new B();
        final Map<String, Object> val = new HashMap<String, Object>();
        final Map<String, Object> val1 = new HashMap<String, Object>();
        Map<String, Object> v1 = new HashMap<String, Object>();
        val1.put("a", v1);
        v1.put("b", "test");

        // Each of the two outer passes runs both benchmarks again, so the second pass runs after
        // the first has warmed up the code.
        int times = 100000;
        for (int i = 0; i < 2; i++) {
            System.out.println("===============test: " + i);
            Bench.test("jxel", new Callable<Object>() {
                public Object call() {
                    if (JxELService.INSTANCE.getValue("a.b", val, null) != null) {
                        System.out.println("fail");
                    }
                    if (!"test".equals(JxELService.INSTANCE.getValue("a.b", val1,
                            null))) {
                        System.out.println("fail1");
                    }
                    return null;
                }
            }, times, 1);
            Bench.test("jxel", new Callable<Object>() {
                public Object call() {
                    if (!"ok".equals(JxELService.INSTANCE.getValue("values.d",
                            a, null))) {
                        System.out.println("fail");
                    }
                    if (!"ok".equals(JxELService.INSTANCE.getValue("values.d",
                            b, null))) {
                        System.out.println("fail1");
                    }
                    return null;
                }
            }, times, 1);
        }
    }

    /**
     * Repeats the checks of test with 100 as the last Bench.test argument, and adds the
     * third-argument map lookups that test leaves out.
     */
    public static void testM() {
        final A a = new A();
        final B b = new B();
        final Map<String, Object> val = new HashMap<String, Object>();
        final Map<String, Object> val1 = new HashMap<String, Object>();
        Map<String, Object> v1 = new HashMap<String, Object>();
        val1.put("a", v1);
        v1.put("b", "test");

        // The maps and beans are built once and only read inside the callables, so all calls share
        // them.
        int times = 100000;
        int threads = 100;
        for (int i = 0; i < 2; i++) {
            System.out.println("===============threads test: " + i);
            Bench.test("jxel", new Callable<Object>() {
                public Object call() {
                    if (JxELService.INSTANCE.getValue("a.b", val, null) != null) {
                        System.out.println("fail");
                    }
                    if (!"test".equals(JxELService.INSTANCE.getValue("a.b", val1,
                            null))) {
                        System.out.println("fail1");
                    }
                    return null;
                }
            }, times, threads);
            Bench.test("jxel", new Callable<Object>() {
                public Object call() {
                    if (JxELService.INSTANCE.getValue("a.b", null, val) != null) {
                        System.out.println("fail");
                    }
                    if (!"test".equals(JxELService.INSTANCE.getValue("a.b", null,
                            val1))) {
                        System.out.println("fail1");
                    }
                    return null;
                }
            }, times, threads);
            Bench.test("jxel", new Callable<Object>() {
                public Object call() {
                    if (!"ok".equals(JxELService.INSTANCE.getValue("values.d",
                            a, null))) {
                        System.out.println("fail");
                    }
                    if (!"ok".equals(JxELService.INSTANCE.getValue("values.d",
                            b, null))) {
                        System.out.println("fail1");
                    }
                    return null;
                }
            }, times, threads);
        }
    }
}
