/*
 * Declares a runtime-retained annotation for methods that has no elements. It also holds two
 * constants: a client timestamp header name and a URL length limit of 2000.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Cache {

    public static final String CLIENT_TIMESTAMP_HEADER = "X-SmartBear-ClientTimestamp";

    public static final int MAX_URL_LENGTH = 2000;
}
