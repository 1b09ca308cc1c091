/*
 * A class annotation read by initBeanWithDiamondConfigAndAddListener. group is the default Diamond
 * group for each field, and a non-blank prefix is joined to each field's dataId with a dot.
 */
package com.galnetra.diamond.spring.client.value;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@ConfigurationProperties
public @interface DiamondConfigurationProperties {

	String group();

	String prefix() default "";

}
