/*
 * Fills objects from maps or from other objects, driven by the reflected Property descriptors of
 * the target class. copyPojo matches source properties to writable target properties, and populate
 * looks each writable target property up in a map. Both pass every value through toPojoIfPossible,
 * which branches on the property's kind (map, list, array, nested pojo or simple value). For
 * nested pojos it calls back into populate or copyPojo, so the three recurse into one another down
 * the object tree. The three constructor flags steer that recursion and whether converted leaf
 * values are written back into the source containers.
 */
package com.fenvetix.amber.util.pojo;

import com.fenvetix.amber.util.Assert;
import com.fenvetix.amber.util.Classes;
import com.fenvetix.amber.util.Conversion;
import com.fenvetix.amber.util.time.ClockFormatter;

import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 将Map数据或者pojo转换为pojo实例
 */
public class Populator {
    /**
     * When true, populate never fills a nested pojo property from the parent map itself, so only a
     * value stored under the property's own key can fill it.
     */
    private boolean         mapForceNested = false;
    /**
     * When false, a source value that is already an instance of the target pojo type is reused as
     * is; when true, a fresh instance is always created and filled through copyPojo.
     */
    private boolean         forceCopy = false;
    /** 更新原始来源值类型 */
    private boolean         updateSource = true;

    Populator(boolean mapForceNested, boolean forceCopy, boolean updateSource) {
        this.mapForceNested = mapForceNested;
        this.forceCopy = forceCopy;
        this.updateSource = updateSource;
    }

    /**
     * Linear scan with an exact, case-sensitive name match; the first match wins, and null means
     * the source has no such property.
     */
    private Property findByName(Property[] props, String n) {
        for (Property p : props) {
            if (p.getName().equals(n)) {
                return p;
            }
        }
        return null;
    }

    // ----------------------------- 对象复制 -----------------------------------

    public void copyPojo(Object source, Object target) throws PojoException {
        Assert.notNull(source, "Source must not be null");
        Assert.notNull(target, "Target must not be null");

        Property[] targetAccessor = Property.forClass(target.getClass());
        Property[] sourceAccessor = Property.forClass(source.getClass());

        // Only the target's alias is consulted; when it is set, it is matched against source
        // property names, and the source's own alias plays no part.
        for (Property tp : targetAccessor) {
            String targetName = tp.getName();
            if (tp.isWritable()) {
                Property sp = null;
                String name = tp.getAlias();
                if (name != null) {
                    sp = findByName(sourceAccessor, name);
                } else {
                    sp = findByName(sourceAccessor, targetName);
                }
                // Source properties that are missing or have no getter or field to read are
                // skipped without error.
                if (sp != null && sp.isReadable()) {
                    try {
                        Object value = sp.get(source);
                        // Converts to the target's shape, for example a Map held by the source
                        // becoming a new pojo instance, or a null simple value being replaced by
                        // the target's default.
                        value = toPojoIfPossible(value, tp);

                        // A null left after conversion never overwrites what the target already
                        // holds.
                        if (value != null) {
                            tp.set(target, value);
                        }
                    } catch (Throwable ex) {
                        // The first failure aborts the copy; properties copied before it stay set
                        // on the target.
                        throw new PojoException(
                                "Could not copy properties from source to target", ex);
                    }
                }
            }
        }
    }

    // ----------------------------- 对象 -----------------------------------

    /**
     * 填充JavaBean对象
     * 
     * @param source
     *            待填充数据
     * @param target
     *            JavaBean
     */
    public void populate(Map<String, Object> source, Object target) {
        Assert.notNull(source, "Source must not be null");
        Assert.notNull(target, "Target must not be null");

        Property[] targetAccessor = Property.forClass(target.getClass());
        for (Property tp : targetAccessor) {
            if (tp.isWritable()) {
                // 获取待填充值
                String alias = tp.getAlias();
                if (alias == null) {
                    alias = tp.getName();
                }
                // The map key is the alias when one is declared, otherwise the property name.
                Object value = source.get(alias);
                // Example: with no "address" key, an Address property is populated from the whole
                // map, so {"city":"X"} sets address.city. A property that can hold the target's own
                // type (a parent node) is not, since that map would fill it again without end.
                if (value == null) {
                    if (!mapForceNested && tp.isPojo() && !tp.getType().isInstance(target)) {
                        value = source;// 使用原始值来填充pojo
                    }
                }
                try {
                    value = toPojoIfPossible(value, tp);

                    if (value != null) {
                        tp.set(target, value);

                        // 更新原始数据来源
                        if (updateSource) {
                            // 叶子元素类型才需要更新
                            if (!tp.isPojo() && !tp.isArray() && !tp.isList() && !tp.isMap()) {
                                // Writes the converted leaf back under the same key, so a map
                                // holding "5" for an int property ends up holding the converted
                                // number, and a default used for a missing key is added to the
                                // map.
                                source.put(alias, value);
                            }
                        }
                    }
                } catch (Throwable ex) {
                    // Conversion and setter failures surface as PojoException; properties set
                    // before the failure remain on the target.
                    throw new PojoException("Could not copy properties from source to target", ex);
                }
               
            }
        }
    }

    // ----------------------------- type -----------------------------------
    Object toPojoIfPossible(Object value, UnitType x) throws ParseException {
        // Component type and format come from the descriptor and are applied to every element.
        // Null maps, lists and arrays return null without consulting the default; only single
        // values fall back to getDefault.
        Class<?> ctype = x.getComponentType();
        String fmt = x.getFormat();

        if (x.isMap()) {
            if(value == null){
                return value;
            }
            Map<String, Object> target = Pojos.createMap(value, 7);
            // 源类型
            Map<String, Object> source = (Map<String, Object>) value;
            // When elements are pojos, the converted objects are not written back, so the source
            // keeps its original maps or objects.
            boolean isPojo = x.isComponentPojo();
            for (Map.Entry<String, Object> e : source.entrySet()) {
                Object o = toPojoIfPossible(e.getValue(), ctype, isPojo, fmt);
                target.put(e.getKey(), o);
                if (updateSource) {
                    if (!isPojo) {
                        // Replaces the value under a key that is already present, so iteration
                        // sees no new keys.
                        source.put(e.getKey(), o);
                    }
                }
            }
            return target;
        }

        Class<?> pclass;
        // 集合类型
        if (x.isList()) {
            if(value == null){
                return value;
            }
            List<Object> target = Pojos.createList(x.getType(), 7);
            boolean isPojo = x.isComponentPojo();
            // A List or any Java array is accepted as the source of a list property; any other
            // value is rejected just below.
            if (value instanceof List<?>) {
                List<Object> ll = (List<Object>) value;
                for (int i = 0; i < ll.size(); i++) {
                    Object object = ll.get(i);
                    Object o = toPojoIfPossible(object, ctype, isPojo, fmt);
                    target.add(o);
                    if (this.updateSource && !isPojo) {
                        // Converted simple elements replace the originals in place, keeping the
                        // source list in step with the target.
                        ll.set(i, o);
                    }
                }
            } else if (value.getClass().isArray()) {
                int len = Array.getLength(value);
                for (int i = 0; i < len; i++) {
                    Object object = Array.get(value, i);
                    Object o = toPojoIfPossible(object, x.getComponentType(), isPojo, x.getFormat());
                    target.add(o);
                    if (this.updateSource && !isPojo) {
                        Array.set(value, i, o);
                    }
                }
            } else {
                throw new IllegalArgumentException(x.getName() + " required collection or array");
            }
            return target;
        }
        // 数组类型
        else if (x.isArray()) {
            if(value == null){
                return value;
            }
            boolean isPojo = x.isComponentPojo();
            Object target = null;
            if (value.getClass().isArray()) {
                int len = Array.getLength(value);
                // The new array has the component type and the same length as the source, so
                // indexes line up one to one.
                target = Pojos.createArray(ctype, len);
                // 基本类型转换
                pclass = Classes.resolvePrimitiveIfNecessary(ctype);
                for (int i = 0; i < len; i++) {
                    Object object = Array.get(value, i);
                    Object o = toPojoIfPossible(object,pclass, isPojo, fmt);
                    Array.set(target, i, o);
                    if (updateSource && !isPojo) {
                        Array.set(value, i, o);
                    }
                }
            } else if (value instanceof List<?>) {
                List<Object> source = (List<Object>) value;
                // A List source is also accepted for an array property; the array is sized to the
                // list.
                target = Pojos.createArray(x.getComponentType(), source.size());

                for (int i = 0; i < source.size(); i++) {
                    Object object = source.get(i);
                    Object o = toPojoIfPossible(object, x.getComponentType(), isPojo, x.getFormat());
                    Array.set(target, i, o);
                    if (updateSource && !isPojo) {
                        source.set(i, o);
                    }
                }
            } else {
                throw new IllegalArgumentException(x.getName() + " required collection or array");
            }
            return target;
        }

        // 普通类型或非值对象
        if (value == null) {
            // The default is a String, so a missing int property with default "10" reaches
            // convSimple as "10" and is converted there.
            value = x.getDefault();
        }
        if (value == null) {
            return value;
        }
        return toPojoIfPossible(value, x.getType(), x.isPojo(),fmt);
    }

    /**
     * Pojo types are built three ways: a Map source is populated into a new instance; an instance
     * of the type is reused unless forceCopy is set; any other source is copied property by
     * property into a new instance. Non-pojo types go to convSimple.
     */
    private Object toPojoIfPossible(Object source, Class<?> type, boolean isPojo, String fmt)
            throws ParseException {

        // pojo类型转换处理
        if (isPojo) {
            Object target = null;
            if (source instanceof Map<?, ?>) {
                target = Pojos.instantiate(type);
                populate((Map<String, Object>) source, target);
            } else {
                // 是pojo类型则拷贝值
                if (type.isInstance(source) && !forceCopy) {
                    target = source;
                } else {
                    target = Pojos.instantiate(type);
                    copyPojo(source, target);
                }
            }
            return target;
        }

        // 对象类型转换处理
        return convSimple(source, type, fmt);
    }

    /**
     * The format is used only for String values bound for Date or Number types. Example: "1,234"
     * with format "#,##0" for an Integer property is parsed by DecimalFormat to Long 1234, which
     * is not an Integer, so Conversion.DEFAULT turns it into Integer 1234.
     */
    private Object convSimple(Object value, Class<?> type, String format) throws ParseException {
        Object val = value;
        if (value == null) {
            val = value;
        } else {
            if (format != null && value.getClass() == String.class) {
                if (Date.class.isAssignableFrom(type)) {
                    ClockFormatter f = ClockFormatter.getFormatter(format);
                    val = f.parse((String) value).toDate();
                } 

                if (Number.class.isAssignableFrom(type)) {
                    DecimalFormat f = new DecimalFormat(format);
                    val = f.parse((String) value);
                }

            }

            // Values already of the requested type, including freshly parsed ones, skip the
            // general conversion.
            if (!type.isInstance(val)) {
                // 类型转换
                val = Conversion.DEFAULT.convert(val, type);
            }
        }
        return val;
    }
}
