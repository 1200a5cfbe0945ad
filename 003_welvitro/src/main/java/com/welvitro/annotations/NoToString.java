package com.welvitro.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a field that a reflective toString leaves out.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface NoToString {
}
