package com.welvitro.beans;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Collection;

/**
 * A bean whose properties are described by annotations on their setters, so that they can be
 * listed, documented, loaded from maps of text values and checked. Every writable property with a
 * {@link Description} takes part; it is required unless marked {@link Optional}.
 */
public abstract class ValidateBean {

	/** Text that describes the property to a user. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface Description {
		String value();
	}

	/** The property need not be set. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface Optional {
	}

	/** Position of the property among the others; lower comes first. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface Ordering {
		int value();
	}

	/** The name under which the property is read and written, in place of the one made from the property name. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface Token {
		String value();
	}

	/** Another way of giving the token of the property. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface Name {
		String value();
	}

	/** Short title of the property in forms. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface Label {
		String value();
	}

	/** The property works but is left out of the help. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface Undocumented {
	}

	/** Longest value the property takes. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface MaxLength {
		int value();
	}

	/** The value is a password; it is never shown. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface Password {
		/** Name of the key the value is kept under instead of the token; empty for the token. */
		String secureKeyNameOverride() default "";
	}

	/** The value is an access token, shown with the characters between the two indexes hidden. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface AuthToken {
		int firstHiddenCharIndex() default 0;
		int lastHiddenCharIndex() default 0;
	}

	/** The property is edited in a multi-line text area. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface TextArea {
	}

	/** The property applies to one SCM system only, named by its token. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface ScmSpecific {
		String value();
	}

	/** How a Boolean property is given on the command line. */
	public enum BooleanStyleType {
		/** The option alone means true. */
		FLAG,
		/** The option takes a value. */
		VALUE
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface BooleanStyle {
		BooleanStyleType value();
	}

	/** The clients that offer the property; without this annotation every client does. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface ClientAffinity {
		enum Client {
			CMDLINE, SERVER, NOT_INCLUDED
		}

		Client[] includes();
	}

	/**
	 * Thrown when a bean is not valid; names the property at fault where there is one. Unchecked:
	 * commands throw it from methods that declare only CollabClientException.
	 */
	public static class ValidationException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		private final ValidateBeanUtils.ValidateBeanProperty<?> property;

		public ValidationException(String message) {
			super(message);
			this.property = null;
		}

		public ValidationException(String message, Throwable cause) {
			super(message, cause);
			this.property = null;
		}

		public ValidationException(String message, ValidateBeanUtils.ValidateBeanProperty<?> property) {
			super(message + property.token);
			this.property = property;
		}

		public ValidateBeanUtils.ValidateBeanProperty<?> getValidateBeanProperty() {
			return property;
		}
	}

	/**
	 * Checks that every required property of this bean has a value.
	 */
	public void validate() throws ValidationException {
		validate(ValidateBeanUtils.getValidateBeanProperties(getClass()));
	}

	/**
	 * Checks that each of the given properties that is required has a value.
	 */
	protected void validate(Collection<? extends ValidateBeanUtils.ValidateBeanProperty<?>> properties) throws ValidationException {
		for (ValidateBeanUtils.ValidateBeanProperty<?> property : properties) {
			if (!property.isRequired()) {
				continue;
			}
			Object value = ValidateBeanUtils.getUnchecked(property, this);
			if (value == null || (value instanceof String && ((String) value).length() == 0)) {
				throw new ValidationException("Missing required value: ", property);
			}
		}
	}
}
