package com.welvitro.ccollab.datamodel.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a data field whose stored value may lag behind the object, such as a last-login time,
 * so that a difference in it alone is not taken as a conflicting change.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface LooseConsistency {
	// marker annotation
}
