/*
 * Describes one bean property of a class, found by reflection from no-argument get/is methods,
 * one-argument set methods and one-argument add methods, with a same-named field as fallback.
 * forClass scans a class's methods once, pairs getters with setters, and caches the resulting
 * array in a weakly referenced map. Each instance resolves its type metadata into an Argument,
 * taken from the getter if there is one and otherwise from the write method. Annotations from
 * getter, write method and field are merged into that Argument. Bits in xmode record whether the
 * property can be read, set or added to; get, set and add go through the method when there is one
 * and the field otherwise. All type and annotation queries delegate to the Argument.
 */
package com.fenvetix.amber.util.pojo;

import com.fenvetix.amber.util.Classes;
import com.fenvetix.amber.util.Reflections;
import com.fenvetix.amber.util.Strings;
import com.fenvetix.amber.util.ref.ReferenceMap;
import com.fenvetix.amber.util.ref.ReferenceType;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class Property implements UnitType {

    /**
     * Method name minus its prefix, first letter lowered: getUserName and setUserName both give
     * userName.
     */
    private final String             name;
    /**
     * Getter return type (index -1) or write-method parameter (index 0), with the merged
     * annotations attached.
     */
    private final Argument           methodParameter;
    private final Method             readMethod;
    private final Method             writeMethod;
    /**
     * The class passed to forClass, which may be a subclass of the class that declares the
     * accessor methods.
     */
    private final Class<?>           objectType;
    /** 与属性同名的字段，无读写方法时直接访问字段 */
    private final Field              field;
    /**
     * Weak keys and values let entries vanish after garbage collection; forClass then simply
     * rebuilds them.
     */
    private static Map<Class<?>, Property[]> propertiesCache = new ReferenceMap<Class<?>, Property[]>(
            ReferenceType.WEAK, ReferenceType.WEAK);

    public static Property[] forClass(final Class<?> type) {
        Property[] props = propertiesCache.get(type);
        if (props != null) {
            return props;
        }

        // Property does not override equals or hashCode, so this set keeps every instance, and the
        // returned array follows HashSet iteration order rather than declaration order.
        final Set<Property> properties = new HashSet<Property>();
        // Methods already paired into a property go here so the filter skips them later, and each
        // get/set pair yields one Property whichever of the two is visited first.
        final Set<Method> processed = new HashSet<Method>(7);
        Reflections.doWithMethods(type, new Reflections.MethodCallback() {
            @Override
            public void doWith(final Method method) throws IllegalArgumentException,
                    IllegalAccessException {
                String name = method.getName();

                Class<?>[] pTypes = method.getParameterTypes();
                // The name must be longer than its prefix, so methods named just "is" or "get" are
                // ignored.
                if (pTypes.length == 0 && ((name.length() > 2 && name.startsWith("is"))
                        || (name.length() > 3 && name.startsWith("get")))) {
                    String n = name.startsWith("is") ? name.substring(2) : name.substring(3);
                    // The setter is looked up by the getter's return type; when none matches, m
                    // stays null and the property has only read access unless a field supplies it.
                    Method m = Reflections.findMethod(type, "set" + n, method.getReturnType());
                    if (m != null) {
                        processed.add(m);
                    }
                    String pname = Strings.uncapitalize(n);
                    properties.add(new Property(type, pname, method, m));
                    // 设置类方法
                } else if (pTypes.length == 1 && name.length() > 3 && name.startsWith("set")) {
                    String n = name.substring(3);
                    // When both exist, the get-prefixed getter is preferred over the is-prefixed
                    // one. The getter is paired only when its return type equals the setter's
                    // parameter type; otherwise the setter stands alone.
                    Method m = Reflections.findMethod(type, "get" + n);
                    if(m == null){
                        m = Reflections.findMethod(type, "is" + n);
                    }
                    if (m != null && m.getReturnType() != pTypes[0]) {
                        m = null;
                    }
                    if (m != null) {
                        processed.add(m);
                    }
                    String pname = Strings.uncapitalize(n);
                    properties.add(new Property(type, pname, m, method));
                    // 添加类方法
                } else if (pTypes.length == 1 && name.length() > 3 && name.startsWith("add")) {
                    String n = name.substring(3);
                    String pname = Strings.uncapitalize(n);
                    properties.add(new Property(type, pname, null, method));
                }
            }
        }, new Reflections.MethodFilter() {
            @Override
            public boolean matches(Method method) {
                // Methods declared on Object, such as getClass, never become properties.
                if (processed.contains(method) || method.getDeclaringClass() == Object.class) {
                    return false;
                }
                return true;
            }
        });
        props = properties.toArray(new Property[0]);
        propertiesCache.put(type, props);
        return props;
    }

    /**
     * Create a new {@code Property}.
     *
     * @param objectType
     *            ObjectType
     * @param name
     *            Property name (as used by bean binding frameworks)
     * @param readMethod
     *            Property getter method (may be {@code null})
     * @param writeMethod
     *            Property setter method (may be {@code null})
     */
    Property(Class<?> objectType, String name, Method readMethod, Method writeMethod) {
        this.name = name;
        this.objectType = objectType;
        this.readMethod = readMethod;
        this.writeMethod = writeMethod;
        // Must run before findField, which compares the field type with getType() and so needs
        // methodParameter already set.
        this.methodParameter = resolveMethodArgument();
        this.field = findField();

        // Putting annotations in getter, write method, field order lets a later source replace an
        // earlier one of the same annotation type, so a field annotation wins.
        Map<Class<?>, Annotation> annotations = resolveAnnotations();
        // getAnnotations and getAnnotation read these merged annotations back through the
        // Argument.
        this.methodParameter.setMetas(annotations);

        if (readMethod != null) {
            // Lets later reflective calls reach non-public accessors and fields.
            Reflections.makeAccessible(readMethod);
        }
        if (writeMethod != null) {
            Reflections.makeAccessible(writeMethod);
        }
        if (this.field != null) {
            Reflections.makeAccessible(this.field);
        }

        // Readable through a getter or, failing that, the matched field.
        if (readMethod != null || this.field != null) {
            this.xmode |= Property.READABLE;
        }
        // 设置方法或属性为非final
        if ((writeMethod != null && writeMethod.getName().startsWith("set"))
                || (this.field != null && !Modifier.isFinal(this.field.getModifiers()))) {
            this.xmode |= Property.WRITEABLE;
        }
        
        if (writeMethod != null && writeMethod.getName().startsWith("add")) {
            this.xmode |= Property.ADDABLE;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public final boolean isPrimitive() {
        return methodParameter.isPrimitive();
    }

    @Override
    public final boolean isList() {
        return methodParameter.isList();
    }

    @Override
    public final boolean isArray() {
        return methodParameter.isArray();
    }

    @Override
    public final boolean isMap() {
        return methodParameter.isMap();
    }

    @Override
    public final boolean isPojo() {
        return methodParameter.isPojo();
    }

    /**
     * 默认值
     */
    @Override
    public final String getDefault() {
        return methodParameter.getDefault();
    }

    /**
     * 别名
     */
    @Override
    public final String getAlias() {
        return methodParameter.getAlias();
    }

    /**
     * format
     */
    @Override
    public final String getFormat() {
        return methodParameter.getFormat();
    }

    @Override
    public final Class<?> getType() {
        return methodParameter.getType();
    }

    @Override
    public final Type getGenericType() {
        return methodParameter.getGenericType();
    }

    @Override
    public boolean isComponentPojo() {
        return methodParameter.isComponentPojo();
    }

    /**
     * 如果是数组或集合则返回成员类型.
     * 
     * @return 返回Class
     */
    @Override
    public final Class<?> getComponentType() {
        return methodParameter.getComponentType();
    }

    @Override
    public Class<?> getDeclaringClass() {
        return objectType;
    }

    @Override
    public Map<Class<?>, Annotation> getAnnotations() {
        return methodParameter.getAnnotations();
    }

    @Override
    public <T extends Annotation> T getAnnotation(Class<T> type) {
        return methodParameter.getAnnotation(type);
    }

    // -----------------------------property action----------------------------------

    public boolean isReadable() {
        if (((xmode & READABLE) == READABLE)) {
            return true;
        }
        return false;
    }

    public boolean isWritable() {
        if (((xmode & WRITEABLE) == WRITEABLE)) {
            return true;
        }
        return false;
    }
    
    public boolean isAddable() {
        if (((xmode & ADDABLE) == ADDABLE)) {
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Object pojo) {
        try {
            // The getter is preferred and the field is used only without one; callers check
            // isReadable first, as Populator and Unpopulator do.
            return (T) (this.readMethod == null ? this.field.get(pojo) : this.readMethod.invoke(pojo, new Object[0]));
        } catch (IllegalAccessException ex) {
            throw new PojoException(objectType.getName() + "'s property '" + this.name
                    + "' is not accessible", ex);
        } catch (InvocationTargetException ex) {
            throw new PojoException(objectType.getName() + "'s property '" + this.name
                    + "' is not accessible", ex);
        }
    }

    public void set(Object pojo, Object value) {
        try {
            // The write method is used whenever one exists, and the field only when it does not;
            // callers check isWritable first.
            if (this.writeMethod == null) {
                this.field.set(pojo, value);
            } else {
                this.writeMethod.invoke(pojo, value);
            }
        } catch (IllegalArgumentException ex) {
            throw new PojoException(objectType.getName() + "'s property'" + this.name
                    + "' type mismatch " + this.getType().getName(), ex);
        } catch (IllegalAccessException ex) {
            throw new PojoException(objectType.getName() + "'s property '" + this.name
                    + "' is not accessible", ex);
        } catch (InvocationTargetException ex) {
            throw new PojoException(objectType.getName() + "'s property '" + this.name
                    + "' is not accessible", ex);
        }
    }
    
    public void add(Object pojo, Object value) {
        try {
            // Always calls the write method, which for an add-prefixed property is the add method
            // itself.
            this.writeMethod.invoke(pojo, value);
        } catch (IllegalArgumentException ex) {
            throw new PojoException(objectType.getName() + "'s property'" + this.name
                    + "' type mismatch " + this.getType().getName(), ex);
        } catch (IllegalAccessException ex) {
            throw new PojoException(objectType.getName() + "'s property '" + this.name
                    + "' is not accessible", ex);
        } catch (InvocationTargetException ex) {
            throw new PojoException(objectType.getName() + "'s property '" + this.name
                    + "' is not accessible", ex);
        }
    }

    // -----------------------utility-----------------------

    Argument getArgument() {
        return methodParameter;
    }

    /**
     * When a getter and a setter both exist, their resolved classes must be equal; the getter's
     * Argument is kept in that case.
     */
    private Argument resolveMethodArgument() {
        Argument read = this.readMethod == null ? null : resolveParameterType(new Argument(
                this.readMethod, -1));
        Argument write = this.writeMethod == null ? null : resolveParameterType(new Argument(
                this.writeMethod, 0));

        if (read == null && write == null) {
            // Each path in forClass passes at least one method, so this case arises only from a
            // direct construction with two nulls.
            throw new IllegalStateException("Property is neither readable nor writeable");
        }
        if (read != null && write != null && !read.getType().equals(write.getType())) {
            throw new IllegalStateException("Read and write parameter types are not the same");
        }

        return (read != null ? read : write);
    }

    private Argument resolveParameterType(final Argument parameter) {
        // Generic types are resolved against objectType, the class being scanned, rather than the
        // method's declaring class.
        Argument.resolveParameterType(parameter, this.getDeclaringClass());
        return parameter;
    }

    private Map<Class<?>, Annotation> resolveAnnotations() {
        Map<Class<?>, Annotation> annMap = new LinkedHashMap<Class<?>, Annotation>(3);
        if (this.readMethod != null) {
            for (Annotation ann : readMethod.getAnnotations()) {
                annMap.put(ann.annotationType(), ann);
            }
        }
        if (this.writeMethod != null) {
            for (Annotation ann : writeMethod.getAnnotations()) {
                annMap.put(ann.annotationType(), ann);
            }
        }
        if (this.field != null) {
            for (Annotation ann : this.field.getAnnotations()) {
                annMap.put(ann.annotationType(), ann);
            }
        }
        return annMap;
    }

    private Field findField() {
        String name = getName();
        // An empty name can have no matching field.
        if (!Strings.hasLength(name)) {
            return null;
        }

        // The field search starts at the class that declares the getter, or the write method when
        // there is no getter, not at objectType.
        Class<?> declaringClass = (this.readMethod != null ? this.readMethod.getDeclaringClass()
                : this.writeMethod.getDeclaringClass());
        Field field = Reflections.findField(declaringClass, name);
        // Tries the name as given, then with a lower-case first letter, then an upper-case one, so
        // property "name" can also match a field "Name".
        if (field == null) {
            // lenient fallback for field names with a differently cased first letter
            field = Reflections.findField(declaringClass,
                    name.substring(0, 1).toLowerCase() + name.substring(1));
            if (field == null) {
                field = Reflections.findField(declaringClass,
                        name.substring(0, 1).toUpperCase() + name.substring(1));
            }
        }
        // 类型不一致
        if (field != null && !Classes.resolvePrimitiveIfNecessary(field.getType()).equals(getType())) {
            field = null;
        }
        return field;
    }

    // ----------------- abstract properties ----------------
    /**
     * 属性访问模式 1,read 2,write 4,add
     */
    private int xmode;
    /**
     * Bit flags combined with | in xmode; for example 3 means readable and writable, and 4 means
     * addable only.
     */
    private final static int READABLE = 1;
    private final static int WRITEABLE = 2;
    private final static int ADDABLE = 4;

    /**
     * String representation for this property descriptor.
     */
    @Override
    public String toString() {
        return objectType.getName() + "[" + name + "]";
    }

}
