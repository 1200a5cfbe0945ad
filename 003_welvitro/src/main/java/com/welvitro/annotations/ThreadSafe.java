package com.welvitro.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type that may be shared between threads.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface ThreadSafe {
}
