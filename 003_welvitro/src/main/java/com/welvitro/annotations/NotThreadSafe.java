package com.welvitro.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type that callers must not share between threads without their own locking.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface NotThreadSafe {
}
