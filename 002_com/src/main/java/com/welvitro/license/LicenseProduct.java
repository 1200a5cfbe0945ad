package com.welvitro.license;

/**
 * The products a licence code can be issued for. The token is the one of the edition the product
 * enables.
 */
public enum LicenseProduct {
    COLLAB_FIXED("enterprise", false),
    COLLAB_FLOATING("enterprise", true),
    REVIEWER_FIXED("professional", false),
    FREE_FIXED("free", false);

    private final String productToken;
    private final boolean floatingSeat;

    private LicenseProduct(String productToken, boolean floatingSeat) {
        this.productToken = productToken;
        this.floatingSeat = floatingSeat;
    }

    public String getProductToken() {
        return productToken;
    }

    public boolean isFloatingSeat() {
        return floatingSeat;
    }

    public boolean isCollab() {
        return this == COLLAB_FIXED || this == COLLAB_FLOATING;
    }

    public boolean isReviewer() {
        return this == REVIEWER_FIXED;
    }

    public boolean isFree() {
        return this == FREE_FIXED;
    }

    public boolean isDemo() {
        return false;
    }
}
