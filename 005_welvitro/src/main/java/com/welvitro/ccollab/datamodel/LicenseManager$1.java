/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.welvitro.ccollab.datamodel;

class LicenseManager$1 {}
