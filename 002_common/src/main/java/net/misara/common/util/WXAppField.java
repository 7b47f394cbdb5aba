/*
 * Runtime-retained marker for fields, carrying an optional name that code can read by reflection.
 */
package net.misara.common.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface WXAppField {
    String name() default "";
}
