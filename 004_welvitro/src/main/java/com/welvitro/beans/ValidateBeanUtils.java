package com.welvitro.beans;

import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmUtils;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the annotations of {@link ValidateBean}s and moves property values between beans and maps
 * of text values.
 */
public class ValidateBeanUtils {
	private static final Log LOG = LogFactory.getLog(ValidateBeanUtils.class);

	protected ValidateBeanUtils() {
	}

	/**
	 * One annotated property of a bean type.
	 */
	public static class ValidateBeanProperty<B> implements Comparable<ValidateBeanProperty<?>> {
		public final PropertyDescriptor beanProp;
		public final Class<? extends B> beanType;
		/** Name on the command line and in maps, e.g. "no-browser" for setNoBrowser. */
		public final String token;
		/** Name of the property in documents such as the batch XML: {@link ValidateBean.Name}, else the token. */
		public final String name;
		public final String description;
		public final String label;
		/** From {@link ValidateBean.Ordering}, or null. */
		public final Integer order;
		public final boolean required;
		public final ValidateBean.BooleanStyleType booleanStyle;
		public final Integer maxLength;
		/** Token of the SCM system the property belongs to, or null. */
		public final String scmToken;
		final Method getter;

		public ValidateBeanProperty(PropertyDescriptor beanProp, Class<? extends B> beanType) {
			this.beanProp = beanProp;
			this.beanType = beanType;
			Method setter = beanProp.getWriteMethod();
			ValidateBean.Token tokenAnn = setter.getAnnotation(ValidateBean.Token.class);
			ValidateBean.Name nameAnn = setter.getAnnotation(ValidateBean.Name.class);
			if (tokenAnn != null) {
				token = tokenAnn.value();
			} else if (nameAnn != null) {
				token = nameAnn.value();
			} else {
				token = toToken(beanProp.getName());
			}
			name = nameAnn != null ? nameAnn.value() : token;
			ValidateBean.Description descAnn = setter.getAnnotation(ValidateBean.Description.class);
			description = descAnn == null ? null : descAnn.value();
			ValidateBean.Label labelAnn = setter.getAnnotation(ValidateBean.Label.class);
			label = labelAnn == null ? token : labelAnn.value();
			ValidateBean.Ordering orderAnn = setter.getAnnotation(ValidateBean.Ordering.class);
			order = orderAnn == null ? null : orderAnn.value();
			required = !setter.isAnnotationPresent(ValidateBean.Optional.class);
			ValidateBean.BooleanStyle styleAnn = setter.getAnnotation(ValidateBean.BooleanStyle.class);
			booleanStyle = styleAnn == null ? ValidateBean.BooleanStyleType.FLAG : styleAnn.value();
			ValidateBean.MaxLength maxAnn = setter.getAnnotation(ValidateBean.MaxLength.class);
			maxLength = maxAnn == null ? null : maxAnn.value();
			ValidateBean.ScmSpecific scmAnn = setter.getAnnotation(ValidateBean.ScmSpecific.class);
			scmToken = scmAnn == null ? null : scmAnn.value();
			getter = findGetter(beanProp, beanType);
		}

		public boolean isRequired() {
			return required;
		}

		public boolean isUndocumented() {
			return beanProp.getWriteMethod().isAnnotationPresent(ValidateBean.Undocumented.class);
		}

		public boolean isPassword() {
			return beanProp.getWriteMethod().isAnnotationPresent(ValidateBean.Password.class);
		}

		public boolean isAuthToken() {
			return beanProp.getWriteMethod().isAnnotationPresent(ValidateBean.AuthToken.class);
		}

		/** True when the property is offered to the given client. */
		public boolean hasAffinity(ValidateBean.ClientAffinity.Client client) {
			ValidateBean.ClientAffinity affinity = beanProp.getWriteMethod().getAnnotation(ValidateBean.ClientAffinity.class);
			if (affinity == null) {
				return client != ValidateBean.ClientAffinity.Client.NOT_INCLUDED;
			}
			return Arrays.asList(affinity.includes()).contains(client);
		}

		/** The SCM system the property belongs to, or null when it belongs to all. */
		public IScmSystem getScmSystem() {
			return scmToken == null ? null : ScmUtils.getScmSystemFromToken(scmToken);
		}

		/** By ordering (properties without one last), then by token. */
		@Override
		public int compareTo(ValidateBeanProperty<?> other) {
			int thisOrder = order == null ? Integer.MAX_VALUE : order;
			int otherOrder = other.order == null ? Integer.MAX_VALUE : other.order;
			if (thisOrder != otherOrder) {
				return thisOrder < otherOrder ? -1 : 1;
			}
			return token.compareTo(other.token);
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof ValidateBeanProperty && ((ValidateBeanProperty<?>) obj).beanType == beanType
				&& ((ValidateBeanProperty<?>) obj).token.equals(token);
		}

		@Override
		public int hashCode() {
			return token.hashCode();
		}

		@Override
		public String toString() {
			return token;
		}
	}

	/**
	 * "noBrowser" becomes "no-browser".
	 */
	static String toToken(String propertyName) {
		StringBuilder sb = new StringBuilder(propertyName.length() + 4);
		for (char c : propertyName.toCharArray()) {
			if (Character.isUpperCase(c)) {
				if (sb.length() > 0) {
					sb.append('-');
				}
				sb.append(Character.toLowerCase(c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** The read method, including "is" getters of Boolean properties, which the bean introspector leaves out. */
	private static Method findGetter(PropertyDescriptor beanProp, Class<?> beanType) {
		if (beanProp.getReadMethod() != null) {
			return beanProp.getReadMethod();
		}
		String suffix = StringUtils.capitalize(beanProp.getName());
		for (String prefix : new String[] {"is", "get"}) {
			try {
				return beanType.getMethod(prefix + suffix);
			} catch (NoSuchMethodException e) {
				// try the next form
			}
		}
		return null;
	}

	/**
	 * The writable properties whose setter carries an annotation of {@link ValidateBean} or of one
	 * of its subclasses (such as {@link ValidateBean.Optional} alone).
	 */
	protected static List<PropertyDescriptor> getValidatableBeanProperties(Class<?> beanType, PropertyDescriptor[] beanProps) {
		List<PropertyDescriptor> result = new ArrayList<PropertyDescriptor>();
		for (PropertyDescriptor beanProp : beanProps) {
			Method setter = beanProp.getWriteMethod();
			if (setter == null) {
				continue;
			}
			for (java.lang.annotation.Annotation annotation : setter.getAnnotations()) {
				Class<?> declaringClass = annotation.annotationType().getDeclaringClass();
				if (declaringClass != null && ValidateBean.class.isAssignableFrom(declaringClass)) {
					result.add(beanProp);
					break;
				}
			}
		}
		return result;
	}

	private static final Map<Class<?>, SortedSet<ValidateBeanProperty<?>>> PROPERTIES = new HashMap<Class<?>, SortedSet<ValidateBeanProperty<?>>>();

	/**
	 * All annotated properties of the bean type, in their order.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static synchronized <B extends ValidateBean> SortedSet<ValidateBeanProperty<B>> getValidateBeanProperties(Class<?> beanType) {
		SortedSet<ValidateBeanProperty<?>> result = PROPERTIES.get(beanType);
		if (result == null) {
			result = new TreeSet<ValidateBeanProperty<?>>();
			for (PropertyDescriptor beanProp : getValidatableBeanProperties(beanType, PropertyUtils.getPropertyDescriptors(beanType))) {
				result.add(new ValidateBeanProperty<B>(beanProp, (Class<? extends B>) beanType));
			}
			PROPERTIES.put(beanType, result);
		}
		return (SortedSet) result;
	}

	/**
	 * The property with the given token (case ignored), or null.
	 */
	public static <B extends ValidateBean> ValidateBeanProperty<B> getValidateBeanProperty(String token, Class<?> beanType) {
		for (ValidateBeanProperty<B> property : ValidateBeanUtils.<B>getValidateBeanProperties(beanType)) {
			if (property.token.equalsIgnoreCase(token)) {
				return property;
			}
		}
		return null;
	}

	/** Orders SCM systems by name, the null key (properties for every system) first. */
	private static final Comparator<IScmSystem> SCM_ORDER = new Comparator<IScmSystem>() {
		@Override
		public int compare(IScmSystem a, IScmSystem b) {
			if (a == b) {
				return 0;
			}
			if (a == null) {
				return -1;
			}
			if (b == null) {
				return 1;
			}
			return a.getName().compareTo(b.getName());
		}
	};

	/**
	 * The properties of the bean type grouped by the SCM system they belong to; those for every
	 * system are under the null key.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static <P extends ValidateBeanProperty> SortedMap<IScmSystem, SortedSet<P>> getValidateBeanPropertiesByScm(Class<?> beanType) {
		SortedMap<IScmSystem, SortedSet<P>> result = new TreeMap<IScmSystem, SortedSet<P>>(SCM_ORDER);
		for (ValidateBeanProperty<?> property : ValidateBeanUtils.getValidateBeanProperties(beanType)) {
			IScmSystem scm = property.getScmSystem();
			SortedSet<P> group = result.get(scm);
			if (group == null) {
				group = new TreeSet<P>();
				result.put(scm, group);
			}
			group.add((P) property);
		}
		return result;
	}

	/**
	 * The value of the property in the bean.
	 */
	public static Object get(ValidateBeanProperty<?> property, Object bean) {
		return getUnchecked(property, bean);
	}

	static Object getUnchecked(ValidateBeanProperty<?> property, Object bean) {
		if (property.getter == null) {
			throw new IllegalStateException("No getter for property " + property.token + " of " + property.beanType.getName());
		}
		try {
			return property.getter.invoke(bean);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("Error reading " + property.token, e.getTargetException());
		}
	}

	/**
	 * Converts the value (text, a list of texts, or already of the property type) to the property
	 * type and sets it in the bean. An empty text clears the property.
	 */
	public static void set(ValidateBeanProperty<?> property, Object value, Object bean) throws ValidateBeanConversionException {
		Class<?> type = property.beanProp.getPropertyType();
		Object converted;
		try {
			converted = convert(value, type);
		} catch (ConversionException e) {
			throw new ValidateBeanConversionException("Invalid value for " + property.token + ": " + value
				+ (e.getMessage() == null ? "" : " (" + e.getMessage() + ")"), e);
		}
		try {
			property.beanProp.getWriteMethod().invoke(bean, converted);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (InvocationTargetException e) {
			throw new ValidateBeanConversionException("Invalid value for " + property.token + ": "
				+ e.getTargetException().getMessage(), e.getTargetException());
		}
	}

	private static Object convert(Object value, Class<?> type) {
		if (value == null || type.isInstance(value)) {
			return value;
		}
		if (!type.isArray() && value instanceof Collection) {
			Collection<?> values = (Collection<?>) value;
			value = values.isEmpty() ? null : values.iterator().next();
			if (value == null) {
				return null;
			}
		}
		if (!type.isArray() && value.getClass().isArray()) {
			value = Array.getLength(value) == 0 ? null : Array.get(value, 0);
			if (value == null) {
				return null;
			}
		}
		Converter converter = ConvertUtils.lookup(type);
		if (converter == null) {
			throw new ConversionException("No converter for type " + type.getName());
		}
		return new NullOnEmpty(converter).convert(type, value);
	}

	/**
	 * Sets every property of the bean whose token is a key of the map (case ignored). Returns the
	 * entries that match no property.
	 */
	public static Map<String, ?> loadFromMap(Map<String, ?> map, Object bean) throws ValidateBeanConversionException, GeneralSecurityException {
		Map<String, Object> unmatched = new LinkedHashMap<String, Object>();
		if (map == null) {
			return unmatched;
		}
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			ValidateBeanProperty<?> property = getValidateBeanProperty(entry.getKey(), bean.getClass());
			if (property == null) {
				unmatched.put(entry.getKey(), entry.getValue());
			} else {
				set(property, entry.getValue(), bean);
			}
		}
		return unmatched;
	}

	/**
	 * Like {@link #loadFromMap}, but a value that cannot be converted is logged and skipped.
	 */
	public static Map<String, ?> loadFromMapBestEffort(Map<String, ?> map, Object bean) {
		Map<String, Object> unmatched = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			ValidateBeanProperty<?> property = getValidateBeanProperty(entry.getKey(), bean.getClass());
			if (property == null) {
				unmatched.put(entry.getKey(), entry.getValue());
				continue;
			}
			try {
				set(property, entry.getValue(), bean);
			} catch (ValidateBeanConversionException e) {
				LOG.warn("Ignoring value of " + entry.getKey() + ": " + e.getMessage());
			}
		}
		return unmatched;
	}

	/**
	 * Puts the text of each property value of the bean that differs from its value in the defaults
	 * bean into the map, under the property token. Properties that cannot be read are skipped.
	 */
	public static void saveToMapBestEffort(Map<? super String, ? super String> map, Object bean, Object defaults) {
		for (ValidateBeanProperty<?> property : ValidateBeanUtils.getValidateBeanProperties(bean.getClass())) {
			try {
				Object value = get(property, bean);
				if (value == null || Objects.deepEquals(value, get(property, defaults))) {
					continue;
				}
				map.put(property.token, toText(value));
			} catch (RuntimeException e) {
				LOG.warn("Not saving " + property.token + ": " + e.getMessage());
			}
		}
	}

	private static String toText(Object value) {
		if (value.getClass().isArray()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < Array.getLength(value); i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append(Array.get(value, i));
			}
			return sb.toString();
		}
		if (value instanceof java.io.File) {
			return ((java.io.File) value).getPath();
		}
		return value.toString();
	}
}
