package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.ccollab.datamodel.internal.IDataObjectMapper;
import com.welvitro.util.Strings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Common base for data objects identified by an integer ID.
 */
public abstract class DataObjectBase<E extends EngineObjectBase<E, D>, D extends DataObjectBase<E, D>>
{
   /**
    * The object's ID.
    */
   public Integer id;

   /**
    * Determines if this object is valid (as defined by its ID) or not
    * @return True if the object has a positive ID
    */
   public final boolean isValid()
   {
      // A null, zero or negative ID counts as invalid.
      return id != null && id > 0;
   }

   /**
    * Inserts all of the data for this object into the given Map
    * @param map The Map to contain the data for this object
    */
   public final void toMap( Map<String, ? super Comparable> map )
   {
      getDataObjectMapper().toMap( this, map );
   }

   /**
    * Sets all of the fields in this object using the values from the given map
    * @param map The map containing the data that will be used to populate this object
    */
   @SuppressWarnings("unchecked")
   public final void fromMap( Map map )
   {
      fromMap( map, null );
   }

   /**
    * Sets all of the fields in this object using the values from the given map
    * @param map         The map containing the data that will be used to populate this object
    * @param dataMapper  The data mapper to use (if null, the mapper registered for this object's class is used)
    */
   @SuppressWarnings("unchecked")
   public final void fromMap( Map map, IDataObjectMapper dataMapper )
   {
      // Fields are looked up by runtime class. fieldData is filled in the same order, and the
      // mapper reads it by position.
      DataFieldInfo[] fields = getFields();
      final int numFields = fields.length;
      final Object[] fieldData = new Object[numFields];

      // A misplaced ID field is only logged; loading continues.
      if ( !"id".equals( fields[ 0 ].name ) )
      {
         log.error( "ID field is not the first field:  " + fields[ 0 ].name );
      }

      for ( int f = 0; f < numFields; f++ )
      {
         DataFieldInfo field = fields[ f ];
         Object value = map.get( field.name );

         // A missing entry leaves its slot null. The debug note is skipped on Oracle and for the
         // ID of notification data.
         if ( value == null )
         {
            if ( Engine.getDataFormatLog().isDebugEnabled() && !DatabaseManager.DB_ORACLE.equals( DatabaseManager.getDatabaseType() ) && !( "id".equals( field.getName() ) && NotificationData.class.isInstance( this ) ) )
            {
               Engine.getDataFormatLog().debug( "Object initialized from map with missing field: " + field.getName() + "  " + Strings.getDebugString( map ) );
            }
            continue;
         }

         Class fieldType = field.type;
         if ( fieldType.isInstance( value ) )
         {
            // No work necessary.
         }
         else if ( fieldType == Character.class )
         {
            String str = value.toString();
            // An empty string gives null, and longer strings keep only their first character. For
            // example, "yes" becomes 'y'.
            value = str.length() > 0 ? str.charAt( 0 ) : null;
         }
         else if ( fieldType == Integer.class && value instanceof Number )
         {
            // Any Number is narrowed. For example, Long 7 becomes 7 and Double 2.9 becomes 2.
            value = ( (Number)value ).intValue();
         }
         else
         {
            // Values that cannot be converted are logged and stored as null; no exception is
            // thrown.
            log.fatal( "Unknown data type: " + fieldType + " against " + value.getClass() + ": " + value );
            value = null;
         }
         fieldData[ f ] = value;
      }
      if ( dataMapper == null )
      {
         dataMapper = getDataObjectMapper();
      }
      dataMapper.fromFieldArray( this, fieldData );
   }

   public void getValidators( Map<String, DataValidator> validators )
   {
   }

   /**
    * Names the string fields whose values are HTML-escaped; null when there are none.
    */
   protected Set<String> getFieldsForHTMLEscaping()
   {
      return null;
   }

   /**
    * HTML-escapes the string fields that getFieldsForHTMLEscaping() names.
    */
   public void htmlEscapingFields()
   {
      Set<String> names = getFieldsForHTMLEscaping();
      if ( names == null )
      {
         return;
      }
      for ( String name : names )
      {
         try
         {
            java.lang.reflect.Field field = getClass().getField( name );
            Object value = field.get( this );
            if ( value instanceof String )
            {
               field.set( this, org.apache.commons.lang3.StringEscapeUtils.escapeHtml4( (String) value ) );
            }
         }
         catch ( ReflectiveOperationException e )
         {
            throw new IllegalStateException( "Cannot escape field " + name + " of " + getClass().getName(), e );
         }
      }
   }

   /**
    * Returns a String with all fields and their values, useful for debugging and logging
    */
   public String toString()
   {
      DataFieldInfo[] fields = getFields();
      StringBuilder result = new StringBuilder( 300 );

      try
      {
         // Produces output such as "id=5|name=x". If a field cannot be read, the exception message
         // is appended and the loop stops.
         for ( int f = 0; f < fields.length; f++ )
         {
            if ( f > 0 )
            {
               result.append( '|' );
            }
            result.append( fields[ f ].getName() ).append( "=" ).append( Strings.getDebugString( fields[ f ].getField().get( this ) ) );
         }
      }
      catch ( Exception e )
      {
         result.append( e.getMessage() );
      }

      return result.toString();
   }

   /**
    * An object's hashcode matches its ID
    *
    * @return This object's ID
    */
   public final int hashCode()
   {
      // hashCode and equals both depend on the ID alone, so objects of different subclasses with
      // the same ID compare equal.
      return id == null ? 0 : id;
   }

   /**
    * Determines if this DataObject represents the same data object as the given object
    *
    * @param x The object against which to compare
    * @return <code>true</code> if both represent the same data, <code>false</code> otherwise
    */
   public final boolean equals( Object x )
   {
      return x == this || ( x instanceof DataObjectBase ) && id != null && id.equals( ( (DataObjectBase)x ).id );
   }

   static final boolean isSerializedField( Field f )
   {
      int modifiers = f.getModifiers();
      // A field is serialized only if it is public and not static.
      return ( modifiers & ( Modifier.PUBLIC | Modifier.STATIC ) ) == Modifier.PUBLIC;
   }

   private final DataFieldInfo[] getFields()
   {
      return Engine.DATA_OBJECT_FIELDS.get( getClass() );
   }

   private final IDataObjectMapper getDataObjectMapper()
   {
      return Engine.DATA_OBJECT_FIELD_MAPPERS.get( getClass() );
   }

   private static final Log log = LogFactory.getLog( DataObjectBase.class );
}
