/*
 * A per-field override read by DiamondUtil. value, aliased with data, replaces the field name in
 * the dataId, and a non-blank group replaces the class-level group.
 */
package com.galnetra.diamond.spring.client.value;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;


@Target({ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface DiamondValue {

	@AliasFor("data")
    String value() default "";

	@AliasFor("value")
	String data() default "";


	String group() default "";

}
