/*
 * Names of the URL path segments; each parser's format lists them in order.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.util;

public enum UrlPart {
    HOST,
    ORGANIZATION,
    PROJECT,
    GIT,
    REPOSITORY,
    PATH;
}
