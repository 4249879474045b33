/*
 * Declares per-field validation rules: whether null is allowed, numeric bounds, a regular
 * expression, a value type, a maximum string length and whether a custom check applies.
 */
package com.rennemex.merchantedition.kdb.verify.annotation;

import com.rennemex.kdb.util.Type;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets code read these rules from fields by reflection; the target limits use to
 * fields.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Verify {
    /**
     * 是否可以为空
     */
    boolean nullable() default false;

    /**
     * 最小数值
     */
    double minValue() default Double.MIN_VALUE;

    /**
     * 最大数值
     */
    double maxValue() default Double.MAX_VALUE;

    /**
     * 正则验证
     */
    String regExp() default "";

    /**
     * 验证类型
     */
    Type type() default Type.TEXT;

    /**
     * string 最大长度
     */
    int length() default -1;

    /**
     * 自定义验证
     */
    boolean customerVerify() default false;
}
