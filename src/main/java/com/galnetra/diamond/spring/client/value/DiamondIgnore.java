/*
 * Marks a field that initBeanWithDiamondConfigAndAddListener leaves alone; that method checks
 * field annotations only, not the type.
 */
package com.galnetra.diamond.spring.client.value;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface DiamondIgnore {

}
