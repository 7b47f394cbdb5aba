/*
 * Marks a field with a required desc and an optional format, defaulting to empty; it is kept at
 * runtime so reflection can read it.
 */
package net.misara.common.reflect.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface GuiField {
    String desc();
    String format() default "";
}
