/*
 * Lets Commons BeanUtils build a ReopenReview from a String, ignoring the requested type.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

import org.apache.commons.beanutils.Converter;

public class ReopenReviewConverter implements Converter {

    @Override
    public ReopenReview convert(Class type, Object value) {
        return new ReopenReview((String) value);
    }
}
