/*
 * Runtime-retained field annotation holding validation settings for a field: value type,
 * nullability, length, pattern, numeric bounds and a custom-check flag.
 */
package com.rennemex.kdb.annotation;

import com.rennemex.kdb.util.Type;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.FIELD})
public @interface Verify {
	Type type() default Type.TEXT;

	boolean nullable() default false;

	// The default of -1 gives no length.
	int length() default -1;

	String regExp() default "";

	double maxValue() default Double.MAX_VALUE;

	double minValue() default Double.MIN_VALUE;

	boolean customerVerify() default false;
}
