package com.welvitro.ccollab.datamodel.client;

/**
 * Locator of an annotation, which belongs to the file as a whole.
 */
public final class AnnotationLocator extends AbstractLocator<AnnotationLocator> {
	/**
	 * Single shared instance, since the constructor is private.
	 */
	public static final AnnotationLocator INSTANCE = new AnnotationLocator();

	private AnnotationLocator() {
	}

	@Override
	public LocatorType getType() {
		return LocatorType.ANNOTATION;
	}

	@Override
	public <T> T accept( ILocator.ILocatorVisitor<T> visitor ) {
		return visitor.visit( this );
	}

	@Override
	public String toString() {
		return "Annotation";
	}
}
