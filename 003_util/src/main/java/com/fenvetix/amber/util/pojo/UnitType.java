package com.fenvetix.amber.util.pojo;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * 实体类型的简单抽象
 */
interface UnitType {
    
    /** type = (boolean| int| long| float| double| char| byte) */
    public boolean isPrimitive();
    
    /** type = List */
    public boolean isList();

    /** type = array */
    public boolean isArray();

    /** type = Map */
    public boolean isMap();

    /** type = pojo */
    public boolean isPojo();
    
    /** 成员名 */
    public String getName();

    /** 获取类型 */
    public Class<?> getType();

    /** Return the generic type of the method/field. */
    public Type getGenericType();

    /** 默认值 */
    public String getDefault();

    /** 属性别名或者关键字源名称 */
    public String getAlias();

    /** 格式定义，如日期、数字格式 */
    public String getFormat();

    /**
     * 如果是数组或集合则返回成员类型.
     * 
     * @return 返回Class
     */
    public Class<?> getComponentType();
    
    /**
     * Return whether the component is pojo
     */
    public boolean isComponentPojo();
    
    /** Return the class that declares the constructor/method/field.
     * @return the enclosing class
     */
    public Class<?> getDeclaringClass();
    
    /** Return all annotations, keyed by annotation type. */
    public Map<Class<?>, Annotation> getAnnotations();
    
    /**
     * Return an {@code Annotation} object for this member.
     * 
     * @param <T>
     *            the annotation type
     * @param type
     *            the annotation type
     * @return the annotation, or {@code null} if none
     */
    public <T extends Annotation> T getAnnotation(Class<T> type);
}
