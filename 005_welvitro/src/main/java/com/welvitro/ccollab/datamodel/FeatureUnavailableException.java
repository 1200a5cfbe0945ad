package com.welvitro.ccollab.datamodel;

/**
 * This exception is used to communicate to the user that
 * a feature they are interested in is available in another
 * product. What that product might be
 * is stored in the exception for later retrieval.
 */
@SuppressWarnings("serial")
public class FeatureUnavailableException extends DataModelException
{
    /**
     * Taken from Product.current when the exception is created.
     */
    String productName = Product.current.getProductName();


    public FeatureUnavailableException(String message)
    {
        super(message);
    }

    /**
     * @return the product which includes the feature that has been blocked
     */
    public String getProductName()
    {
        return productName;
    }
}
