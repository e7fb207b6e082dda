/*
 * Turns an object tree into nested Map, List and leaf values, running the other way from
 * Populator. unpopulate reads each readable non-null property and stores it under its alias or
 * name by calling toMap. toMap branches on the property kind: maps become nested maps, lists and
 * arrays become ArrayLists, nested pojos are flattened by recursing into unpopulate, and leaf
 * values pass through format. skipFormat keeps raw leaf values; otherwise Dates and Numbers become
 * strings in the property's format.
 */
package com.fenvetix.amber.util.pojo;

import com.fenvetix.amber.util.Assert;
import com.fenvetix.amber.util.time.Clock;
import com.fenvetix.amber.util.time.ClockFormatter;

import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 将pojo对象树转换成Map对象
 */
public class Unpopulator {
    /** 跳过Format，保留原始值 */
    boolean             skipFormat = true;
    /**
     * When false, nested pojo properties are written into the parent map itself, so same-named
     * keys from different levels overwrite one another in property order.
     */
    boolean             mapForceNested = false;

    Unpopulator(boolean skipFormat, boolean mapForceNested) {
        this.skipFormat = skipFormat;
        this.mapForceNested = mapForceNested;
    }

    public void unpopulate(Object source, Map<String, Object> target) {
        Assert.notNull(source, "Source must not be null");
        Assert.notNull(target, "Target must not be null");

        Property[] sourceAccessor = Property.forClass(source.getClass());
        for (Property sp : sourceAccessor) {
            String name = sp.getName();
            if(sp.isReadable()){
                try {
                    Object value = sp.get(source);
                    // Null values are left out, so the key is absent rather than mapped to null.
                    if (value != null) {
                        // 别名
                        String alias = sp.getAlias();
                        if (alias != null) {
                            name = alias;
                        }
                        toMap(name, value, target, sp);
                    }
                } catch (Throwable ex) {
                    throw new PojoException("Could not copy properties from source to target", ex);
                }
               
            }
        }
    }

    /**
     * pojo转换
     */
    void toMap(String name, Object value, Map<String, Object> target, UnitType sp) throws ParseException{
        // Map类型处理
        if (sp.isMap()) {
            // With a null name the entries go straight into target; otherwise into a new map
            // stored under the name.
            Map<String, Object> t = target;
            if (name != null) {
                t = new LinkedHashMap<String, Object>(7);
                target.put(name, t);
            }
            for (Map.Entry<String, ?> e : ((Map<String, ?>) value).entrySet()) {
                Object v = e.getValue();
                if (v != null) {
                    // Without mapForceNested, every pojo value in the map is flattened into the
                    // same map t, so their properties merge and later ones overwrite earlier ones.
                    if (sp.isComponentPojo()) {
                        Map<String, Object> t1 = t;
                        if (this.mapForceNested) {
                            t1 = new LinkedHashMap<String, Object>(7);
                            t.put(e.getKey(), t1);
                        }
                        unpopulate(v, t1);
                    } else {
                        t.put(e.getKey(), format(v, sp.getFormat()));
                    }
                }
            }
            return;
        }

        // 集合类型
        if (sp.isList()) {
            // Null elements are dropped, so [a, null, b] yields a two-element list and later
            // indexes shift.
            List<Object> t = new ArrayList<Object>(7);
            target.put(name, t);
            for (Object o : ((List<Object>) value)) {
                if (o != null) {
                    if (sp.isComponentPojo()) {
                        Map<String, Object> m = new LinkedHashMap<String, Object>();
                        t.add(m);
                        unpopulate(o, m);
                    } else {
                        t.add(format(o, sp.getFormat()));
                    }
                }
            }

            return;
        }

        // 数组类型
        if (sp.isArray()) {
            // Array.get boxes primitive elements; nulls are dropped here too, and any array ends
            // up as an ArrayList.
            int len = Array.getLength(value);
            List<Object> t = new ArrayList<Object>(len);
            target.put(name, t);
            for (int i = 0; i < len; i++) {
                Object o = Array.get(value, i);
                if (o != null) {
                    if (sp.isComponentPojo()) {
                        Map<String, Object> m = new LinkedHashMap<String, Object>();
                        unpopulate(o, m);
                        t.add(m);
                    } else {
                        t.add(format(o, sp.getFormat()));
                    }
                }
            }
            return;
        }

        // Pojo类型
        if (sp.isPojo()) {
            // Without mapForceNested, address.city lands in the parent map as key "city", matching
            // populate filling a nested pojo from the whole map when its key is absent.
            Map<String, Object> t = target;
            if (this.mapForceNested && name != null) {
                t = new LinkedHashMap<String, Object>();
                target.put(name, t);
            }
            unpopulate(value, t);
        } 
        // 普通类型
        else {
            target.put(name, format(value, sp.getFormat()));
        }
    }
    
    /**
     * Enums become their toString even when skipFormat is set. With formatting on, a Double 1234.5
     * with format "#,##0.00" becomes "1,234.50"; values that are neither Date nor Number pass
     * through unchanged.
     */
    private Object format(Object value,String format) throws ParseException{
        if(value instanceof Enum<?>){
            return value.toString();
        }
        
        if (this.skipFormat) {
            return value;
        }
        // Strings and properties without a format are returned unchanged.
        if ((value instanceof String) || format == null) {
            return value;
        }
        if (value instanceof Date) {
            ClockFormatter f = ClockFormatter.getFormatter(format);
            return f.format(Clock.forDateTime((Date)value));
        }
        if (value instanceof Number) {
            DecimalFormat f = new DecimalFormat(format);
            return f.format(value);
        }
        return value;
    }
}
