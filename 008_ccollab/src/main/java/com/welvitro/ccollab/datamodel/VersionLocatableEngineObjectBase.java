/*
 * Base for engine objects placed at a spot in a review: it resolves the stored review and version
 * ids through the engine and turns the stored locator code into a locator object, built once and
 * cached.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.api.IVersionLocatable;

public abstract class VersionLocatableEngineObjectBase<E extends VersionLocatableEngineObjectBase<E, T>, T extends VersionLocatableDataObjectBase> 
						extends EngineObjectBase<E, T> implements IVersionLocatable {

	VersionLocatableEngineObjectBase(Engine engine, T data) {
		super(engine, data);
	}
	
	final Integer getVersionId() {
		return getRawData().versionId;
	}
	
	public final Version getVersion() {
		return getEngine().versionById(getRawData().versionId);
	}
	
    public final boolean isOverallReview() {
        // A version id of zero marks an item on the review as a whole rather than on one file
        // version.
        return (getRawData().versionId == 0);
    }
    
    public final boolean isAnnotation() {
    	return getLocatorType() == LocatorType.ANNOTATION;
    }
    
    public final boolean isOverall() {
        return getLocatorType() == LocatorType.OVERALL;
    }
    
    public final LocatorType getLocatorType() {
        return LocatorType.getFromCode(data.locatorType);
    }
    
    private ILocator cachedLocator;
    
    /**
     * Returns the locator for this object, created on first use and cached.
     */
    public final ILocator getLocator() {
    	if (cachedLocator == null) {
    		cachedLocator = getLocatorType().createLocatorForLocatable(this);
    	}
    	return cachedLocator;
    }
    
    public final Review getReview() {
        return getEngine().reviewById(getRawData().reviewId);
    }
    
    public static ILocator convertLineNumberCompatiblyToLocator(Integer lineNumber) {
    	// Maps legacy line numbers: null or 0 gives the overall locator, -1 the annotation
    	// locator, and any other value, e.g. 42, a line locator for that line.
    	if (lineNumber == null || lineNumber.intValue() == 0) {
    		return OverallLocator.INSTANCE;
    	} else if (lineNumber.intValue() == -1) {
    		return AnnotationLocator.INSTANCE;
    	} else {
    		return new LineLocator(lineNumber);
    	}
    }    
}
