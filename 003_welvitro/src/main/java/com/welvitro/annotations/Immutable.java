package com.welvitro.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type whose instances do not change after construction.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Immutable {
}
