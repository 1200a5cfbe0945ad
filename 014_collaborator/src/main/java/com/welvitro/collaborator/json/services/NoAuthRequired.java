/*
 * Marker annotation with no elements. RUNTIME retention keeps it readable through reflection,
 * METHOD target limits it to methods, and Documented puts it in generated Javadoc.
 */
package com.welvitro.collaborator.json.services;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target( ElementType.METHOD )
@Retention( RetentionPolicy.RUNTIME )
@Documented
public @interface NoAuthRequired
{
}
