/*
 * Exercises the Pojos mapping between maps of string values and annotated beans. Small @Pojo
 * classes declare the shapes under test: plain and defaulted properties, renamed and formatted
 * fields, nested beans, lists, arrays, maps, a self-reference and an overloaded setter. The tests
 * feed string-valued maps into populate and check the converted values, then read them back with
 * unpopulate and copyPojo. They also bind method arguments and return values by @Name, and resolve
 * a generic setter parameter against a concrete subclass.
 */
package com.fenvetix.amber.util.pojo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Method;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PojosTest {

    /**
     * Item is the element type of every nested collection in Order; its count setter carries a
     * default used when the map has no count key.
     */
    @Pojo
    public static class Item {
        private String code;
        private int count;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public int getCount() {
            return count;
        }

        /**
         * When the source map lacks "count", populate sets 7, as the second list item in
         * populateNestedListsArraysAndMaps shows.
         */
        @Default("7")
        public void setCount(int count) {
            this.count = count;
        }
    }

    @Pojo
    public static class Order {
        /**
         * Read from and written to the map under "order_no" rather than under the field name.
         */
        @Name("order_no")
        private String no;
        /**
         * The string value is parsed with this pattern, so a yyyy-MM-dd string becomes a Date.
         */
        @Format("yyyy-MM-dd")
        private Date day;
        private Item main;
        /**
         * The list and the array are each filled from a list of maps, and the map from a map of
         * maps under the same keys.
         */
        private List<Item> items;
        private Item[] spares;
        private Map<String, Item> byCode;

        public String getNo() {
            return no;
        }

        public void setNo(String no) {
            this.no = no;
        }

        public Date getDay() {
            return day;
        }

        public void setDay(Date day) {
            this.day = day;
        }

        public Item getMain() {
            return main;
        }

        public void setMain(Item main) {
            this.main = main;
        }

        public List<Item> getItems() {
            return items;
        }

        public void setItems(List<Item> items) {
            this.items = items;
        }

        public Item[] getSpares() {
            return spares;
        }

        public void setSpares(Item[] spares) {
            this.spares = spares;
        }

        public Map<String, Item> getByCode() {
            return byCode;
        }

        public void setByCode(Map<String, Item> byCode) {
            this.byCode = byCode;
        }
    }

    @Pojo
    public static class Node {
        private String name;
        /**
         * A property of the bean's own type; propertyRules expects it to stay null when populated
         * from a flat map.
         */
        private Node parent;
        private int[] sizes;
        private int level;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Node getParent() {
            return parent;
        }

        public void setParent(Node parent) {
            this.parent = parent;
        }

        public int[] getSizes() {
            return sizes;
        }

        public void setSizes(int[] sizes) {
            this.sizes = sizes;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        /**
         * A second setter for the same property with a String parameter; the class must still be
         * handled, and level ends up 3 from the string "3".
         */
        public void setLevel(String level) {
            this.level = Integer.parseInt(level);
        }
    }

    /**
     * setValue takes a type variable, so its real parameter type is known only once resolved
     * against a subclass such as ItemsBox, where T is List<Item>.
     */
    public static class Box<T> {
        public void setValue(T value) {
        }
    }

    public static class ItemsBox extends Box<List<Item>> {
    }

    public static class Service {
        /**
         * "total" is the key getReturn writes the result under, and "a" and "b" are the keys
         * getArguments reads.
         */
        @Name("total")
        public int sum(@Name("a") int a, @Name("b") int b) {
            return a + b;
        }

        public int unnamed(int a) {
            return a;
        }
    }

    static Map<String, Object> item(String code, String count) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("code", code);
        if (count != null) {
            m.put("count", count);
        }
        return m;
    }

    @Test
    void argumentsAndReturn() throws Exception {
        Method sum = Service.class.getMethod("sum", int.class, int.class);
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("a", "2");
        args.put("b", "3");
        // "2" and "3" are converted to the int parameter types and placed in parameter order.
        assertArrayEquals(new Object[] { 2, 3 }, Pojos.getArguments(sum, args));
        Map<String, Object> out = new HashMap<String, Object>();
        Pojos.getReturn(sum, 5, out);
        assertEquals(5, out.get("total"));
        Method unnamed = Service.class.getMethod("unnamed", int.class);
        assertThrows(PojoException.class, () -> Pojos.getArguments(unnamed, args));
        assertThrows(PojoException.class, () -> Pojos.getReturn(unnamed, 1, out));
    }

    @Test
    void populateNestedListsArraysAndMaps() {
        Map<String, Object> src = new HashMap<String, Object>();
        src.put("order_no", "N1");
        src.put("day", "2026-12-17");
        src.put("main", item("m", "2"));
        src.put("items", new ArrayList<Object>(Arrays.asList(item("a", "1"), item("b", null))));
        // The array property is given a List, so populate must turn a list of maps into an Item[].
        src.put("spares", Arrays.asList(item("s", "3")));
        Map<String, Object> byCode = new HashMap<String, Object>();
        byCode.put("k", item("k", "4"));
        src.put("byCode", byCode);
        Order order = new Order();
        Pojos.populate(src, order);
        assertEquals("N1", order.getNo());
        assertEquals(2, order.getMain().getCount());
        assertEquals("b", order.getItems().get(1).getCode());
        // The missing count takes the default 7 from Item's setter.
        assertEquals(7, order.getItems().get(1).getCount());
        assertEquals(3, order.getSpares()[0].getCount());
        assertEquals(4, order.getByCode().get("k").getCount());

        Map<String, Object> back = new HashMap<String, Object>();
        Pojos.unpopulate(order, back);
        assertEquals("N1", back.get("order_no"));
        // a nested pojo is written flat into the map
        assertEquals("m", back.get("code"));
        // A list stays a list on the way back, each element written as its own map.
        assertEquals("a", ((Map<?, ?>) ((List<?>) back.get("items")).get(0)).get("code"));

        Order copy = new Order();
        // copyPojo copies bean to bean, so the parsed Date arrives equal.
        Pojos.copyPojo(order, copy);
        assertEquals(order.getDay(), copy.getDay());
    }

    @Test
    void propertyRules() throws Exception {
        // a property of the bean's own type is not filled from the same map; a primitive array is
        // filled; a second setter of another type does not break the class
        Map<String, Object> src = new HashMap<String, Object>();
        src.put("name", "n");
        // The primitive int[] is filled from a list of strings, each parsed to int.
        src.put("sizes", Arrays.asList("1", "2"));
        src.put("level", "3");
        Node node = new Node();
        Pojos.populate(src, node);
        assertEquals("n", node.getName());
        assertEquals(null, node.getParent());
        assertArrayEquals(new int[] { 1, 2 }, node.getSizes());
        assertEquals(3, node.getLevel());
        // a type variable resolved against the subclass takes the flags of its resolved type
        Argument value = new Argument(Box.class.getMethod("setValue", Object.class), 0);
        Argument.resolveParameterType(value, ItemsBox.class);
        assertEquals(true, value.isList());
        // The component type comes from the type argument, so the value counts as a list of Item.
        assertEquals(Item.class, value.getComponentType());
    }
}
