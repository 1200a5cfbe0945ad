package com.welvitro.convert;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a {@link Convertible} class as converted.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Convert {
    /** The converted name; empty means the Java field name. */
    String as() default "";

    /** Whether a source may lack this field. */
    boolean optional() default false;

    /** The format version that added this field. */
    int since() default 0;

    /** The format version that dropped this field; 0 while it is in use. */
    int deprecated() default 0;
}
