package com.welvitro.convert;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Reflected meta data about a {@link Convertible} class: its no-args constructor
 * and the fields marked with {@link Convert}, including those of convertible
 * superclasses.
 */
public class ConverterMetaData<T> {
  /**
   * The class whose instances are converted.
   */
  private Class<T> convertibleClass = null;
  private ConverterMetaData<? super T> parent = null;
  private Constructor<T> constructor = null;
  private List<ConvertField>  convertFields = new LinkedList<ConvertField>();

  public ConverterMetaData(Class<T> klass) {
    convertibleClass = klass;

    
    Class<? super T> superClass = convertibleClass.getSuperclass();
    if (isConvertible(superClass)) {
      // Recursion stops at the first superclass without Convertible. Convertible ancestors above a
      // plain class therefore contribute no fields.
      parent = new ConverterMetaData<>(superClass);
    }
    
    // Store the no-args constructor.
    Constructor<?>[] constructors = klass.getDeclaredConstructors();
    for (Constructor<?> c : constructors) {
      Class<?>[] paramTypes = c.getParameterTypes();
      if (paramTypes.length == 0) {
        // Only a zero-parameter constructor is kept. If the class has none, getConstructor()
        // returns null.
        constructor = (Constructor<T>) c;
        break;
      }
    }
    
    // Pick out all fields marked as convertible
    for (Field field : klass.getDeclaredFields()) {
      Convert annotation = field.getAnnotation(Convert.class);
      if (annotation != null) {
        convertFields.add(new ConvertField(annotation, field));
      }
    }
    
    // This check covers inherited fields too and compares names after the as() override. A
    // repeated name fails construction, whether it comes from a subclass field or from a field
    // renamed to another field's Java name.
    checkFieldNamesUnique();
    
    // This must follow field collection. Ancestor fields are made accessible again here, repeating
    // what the parent already did.
    makeAccessible();
  }

  private void makeAccessible() {
    if (constructor != null) {
      constructor.setAccessible(true);
    }
    
    for (ConvertField convertField : pvtGetConvertFields()) {
      convertField.getField().setAccessible(true);
    }
  }

  private void checkFieldNamesUnique() {
    // Are all entries unique?
    List<ConvertField> fields = pvtGetConvertFields();
    Set<String> fieldNames = new HashSet<>(fields.size());
    for (ConvertField field : fields) { 
      String fieldName = field.getName();
      if (fieldNames.contains(fieldName)) {
        throw new RuntimeException("Field name '" + fieldName + "' cannot be used more than once.");
      }
      fieldNames.add(fieldName);
    }
  }
  
  private boolean isConvertible(Class<?> klass) {
    if (klass == null) {
      return false;
    }
    Convertible annotation = klass.getAnnotation(Convertible.class);
    return (annotation != null);
  }

  /**
   * @return The convertible class
   */
  public Class<?> getConvertibleClass() {
    return convertibleClass;
  }

  public Constructor<T> getConstructor() {
    return constructor;
  }
  
  public List<ConvertField> getConvertFields() {
    return pvtGetConvertFields();
  }

  /**
   * A new list is built on every call, with ancestors' fields first and then this class's own.
   * Changes to the returned list do not affect this metadata.
   */
  private List<ConvertField> pvtGetConvertFields() {
    List<ConvertField> fields = new ArrayList<ConvertField>();
    if (parent != null) {
      fields.addAll(parent.getConvertFields());
    }
    fields.addAll(convertFields);
    return fields;
  }
 
  /**
   * Store an association between a Convertable's field and the annotation
   * that tells how to marshal that field.
   */
  public static class ConvertField {
    private Field field;
    private Convert annotation;
    private ConvertType cType;

    protected ConvertField(Convert annotation, Field field) {
      this.annotation = annotation;
      this.field = field;
      // The type tree is built eagerly, so an unsupported field type fails as soon as the metadata
      // is constructed.
      this.cType = ConvertType.forField(field);
    }

    public Field getField() {
      return field;
    }

    public Convert getAnnotation() {
      return annotation;
    }

    public String getName() {
      String name = annotation.as();
      // An empty as() means the Java field name is used.
      if ("".equals(name)) {
        name = field.getName();
      }
      return name;
    }

    public ConvertType getConvertType() {
      return cType;
    }

    public boolean isOptional(int sourceVersion) {
      // A field added after the reader's version is treated as optional. For example, since() = 3
      // with sourceVersion 2 gives true.
      return ( annotation.optional() || (annotation.since() > sourceVersion) );
    }

    public int getSince() {
      return annotation.since();
    }

    public void setValue(Object object, Object newFieldValue) {
      try {
        field.set(object, newFieldValue);
      } catch (IllegalArgumentException e) {
        throw new RuntimeException(e);
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      }
    }

    public Object getValue(Object convertible) {
      try {
        return field.get(convertible);
      } catch (IllegalArgumentException e) {
        throw new RuntimeException(e);
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      }
    }

  }
  
  /**
   * ConvertType encapsulates all the run-time and generic type data for a particular object.
   * It's a friendly n-ary tree for type data.
   *
   * One SHOULD use static ConvertType.fromType () instead of directly constructing an
   * instance of this class.
   *
   */
  public static class ConvertType {
    private Class<?> rawType;
    private boolean isArray;
    private List<ConvertType> typeParams;

    /**
     * Builds the type tree for a Java {@link Type}. Type variables, wildcards and
     * any other kind of type are rejected.
     *
     * @param runtimeType    The Java Type object of a convertible field or one of its
     * type parameters.
     */
    public static ConvertType fromType(Type runtimeType) {
      // Nested type arguments also pass through here, so List<T> or Map<String, ?> is rejected at
      // the inner argument.
      if (runtimeType instanceof Class<?>) {
        return new ConvertType((Class<?>) runtimeType);
      } else if (runtimeType instanceof ParameterizedType) {
        return new ConvertType((ParameterizedType) runtimeType);
      } else if (runtimeType instanceof GenericArrayType) {
        return new ConvertType((GenericArrayType) runtimeType);
      } else if (runtimeType instanceof TypeVariable<?>) {
        throw new RuntimeException("Type variables are not supported in Convertible objects.");
      } else if (runtimeType instanceof WildcardType) {
        throw new RuntimeException("Wildcard types are not supported in Convertible objects.");
      } else {
        // A null type fails here with a NullPointerException.
        throw new RuntimeException("Unsupported Type: " + runtimeType.getClass().getName());
      }
    }

    public static ConvertType forField(Field field) {
      return fromType(field.getGenericType());
    }

    protected ConvertType(ParameterizedType pType) {
      this.isArray = false;
      this.rawType = (Class<?>) pType.getRawType();
      saveTypeParams(pType.getActualTypeArguments());
    }

    private void saveTypeParams(Type[] params) {
      List<ConvertType> ctParams = new ArrayList<ConvertType>(params.length);
      for (Type t : params) {
        ctParams.add(fromType(t));
      }
      // Params are never modifiable; the other constructors also use immutable lists.
      this.typeParams = Collections.unmodifiableList(ctParams);
    }

    public ConvertType(GenericArrayType runtimeType) {
      this.isArray = true;
      ConvertType elementType = fromType(runtimeType.getGenericComponentType());
      // The raw type is the array class of the element's raw type, taken from a zero-length
      // instance. For example, List<String>[] gives List[].class, with one param for List<String>.
      this.rawType = Array.newInstance(elementType.rawType, 0).getClass();
      this.typeParams = Collections.unmodifiableList(Collections.singletonList(elementType));
    }

    public ConvertType(Class<?> runtimeType) {
      this.isArray = runtimeType.isArray();
      this.rawType = runtimeType;
      if (isArray) {
        // An array carries its component type as its single param, recursively. For example,
        // int[][] has param int[], whose own param is int.
        this.typeParams = Collections.singletonList(fromType(runtimeType.getComponentType()));
      } else {
        this.typeParams = Collections.emptyList();
      }
    }

    public boolean isArray() {
      return isArray;
    }

    /** Emulates the behavior of the java 'instanceof' operator */
    public boolean isA(Class<?> klass) {
      if (isArray()) {
        return klass.isArray() && klass.isAssignableFrom(rawType);
      } else {
        // This is true when rawType is klass or a subtype of it.
        return klass.isAssignableFrom(rawType);
      }
    }

    /**
     * Returns the type as if it were a 'raw' type in a generics context.
     * @return The raw type
     */
    public Class<?> getRawType() {
      return rawType;
    }

    public List<ConvertType> getParams() {
      return typeParams;
    }
  }
  
}
