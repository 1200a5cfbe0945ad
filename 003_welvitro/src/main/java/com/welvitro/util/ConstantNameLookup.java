/*
 * Maps an int or String value back to the name of a public static final field of a given class,
 * found through reflection. Each of the two lookup kinds builds its own value-to-name map on its
 * first call, using getConstantFields to pick the fields, and answers every later call from that
 * map. If several constants share a value, the field that comes last in getFields order wins.
 * Values with no matching constant return the caller's default, or null.
 */
package com.welvitro.util;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility for finding the name of an int or String valued constant for the given value
 * 
 * 
 */
public class ConstantNameLookup {

    private static final Log LOG = LogFactory.getLog( ConstantNameLookup.class );

    private final Class<?> clazz;

    private Map<Integer, String> intsCache;

    private Map<String, String> stringsCache;

    public ConstantNameLookup( Class<?> clazz )
    {
        this.clazz = clazz;
    }

    /**
     * getFields returns public fields, including inherited ones. Iterables.filter returns a lazy
     * view, so the predicate and its debug logging run each time the result is iterated, not here.
     */
    private static Iterable<Field> getConstantFields( Class<?> clazz, final Class<?> type )
    {

        Iterable<Field> fields = Lists.newArrayList( clazz.getFields() );
        fields = Iterables.filter( fields, new Predicate<Field>() {

            public boolean apply( @Nonnull Field field )
            {
                int modifiers = field.getModifiers();

                if( ( modifiers & Modifier.STATIC ) == 0 )
                {
                    if( LOG.isDebugEnabled() )
                    {
                        LOG.debug( "Field " + field + " is not static" );
                    }
                    return false;
                }

                if( ( modifiers & Modifier.FINAL ) == 0 )
                {
                    if( LOG.isDebugEnabled() )
                    {
                        LOG.debug( "Field " + field + " is not final" );
                    }
                    return false;
                }

                if( ( modifiers & Modifier.PUBLIC ) == 0 )
                {
                    if( LOG.isDebugEnabled() )
                    {
                        LOG.debug( "Field " + field + " is not public" );
                    }
                    return false;
                }

                // With Integer.TYPE only primitive int fields match, not Integer or long fields.
                // With String.class only fields declared as String match.
                if( !type.isAssignableFrom( field.getType() ) )
                {
                    if( LOG.isDebugEnabled() )
                    {
                        LOG.debug( "Field " + field + " is not assignable from '" + type.getName()
                                + "'" );
                    }
                    return false;
                }

                if( LOG.isDebugEnabled() )
                {
                    LOG.debug( "Found accessible constant field " + field );
                }

                return true;
            }

        } );

        return fields;
    }

    /**
     * Get the name of a constant
     * 
     * @param constantValue
     * @return the name of a field in this class whose integer constant value
     *         equals {@code constantValue} or {@code null} if none was found
     */
    public String getConstantName( int constantValue )
    {
        return getConstantName( constantValue, null );
    }

    /**
     * Get the name of a constant
     * 
     * @param constantValue
     * @param defaultName
     *           invalid constants results in this value being returned
     * @return the name of a field in this class whose integer constant value
     *         equals {@code constantValue} or {@code defaultName} if none was
     *         found
     */
    public String getConstantName( int constantValue, String defaultName )
    {
        // A null cache means it has not been built yet. It is filled once per instance and then
        // reused, so constants are read only on the first int lookup.
        if( this.intsCache == null )
        {
            Map<Integer, String> fieldCache = Maps.newHashMap();

            for( Field field : getConstantFields( this.clazz, Integer.TYPE ) )
            {
                int value;

                try {
                    // A null receiver is valid because the filter admitted only static fields. An
                    // IllegalArgumentException here is rethrown unchecked, so the cache stays null
                    // and the next call tries again.
                    value = field.getInt( null );
                }
                catch( IllegalArgumentException e ) {
                    throw new RuntimeException( e );
                }
                catch( IllegalAccessException e ) {
                    // should not happen since field modifiers were checked above
                    if( LOG.isDebugEnabled() )
                    {
                        LOG.debug( "Field " + field + " is not accessible", e );
                    }

                    continue;
                }

                String name = field.getName();
                if( LOG.isDebugEnabled() )
                {
                    LOG.debug( "Caching constant name " + name + " for value " + value
                            + " in class " + this.clazz.getName() );
                }

                // A later field with the same value replaces the earlier entry. For example, with
                // A = 1 and B = 1, only one of the two names is kept.
                fieldCache.put( value, name );
            }

            this.intsCache = fieldCache;
        }

        String name = this.intsCache.get( constantValue );

        // For example, if the class declares public static final int OPEN = 3, then
        // getConstantName(3) gives "OPEN" and getConstantName(4, "?") gives "?".
        return name == null ? defaultName : name;
    }

    /**
     * @see #getConstantName(int)
     */
    public String getConstantName( String constantValue )
    {
        return getConstantName( constantValue, null );
    }

    /**
     * @see #getConstantName(int, String)
     */
    public String getConstantName( String constantValue, String defaultName )
    {
        if( this.stringsCache == null )
        {
            Map<String, String> fieldCache = Maps.newHashMap();

            for( Field field : getConstantFields( this.clazz, String.class ) )
            {
                String value;

                try {
                    // A String constant holding null is stored under a null key, which HashMap
                    // accepts. In that case getConstantName(null) returns that constant's name.
                    value = (String)field.get( null );
                }
                catch( IllegalArgumentException e ) {
                    throw new RuntimeException( e );
                }
                catch( IllegalAccessException e ) {
                    // should not happen since field modifiers were checked above
                    if( LOG.isDebugEnabled() )
                    {
                        LOG.debug( "Field " + field + " is not accessible", e );
                    }
                    continue;
                }

                String name = field.getName();
                if( LOG.isDebugEnabled() )
                {
                    LOG.debug( "Caching constant name " + name + " for value " + value
                            + " in class " + this.clazz.getName() );
                }

                fieldCache.put( value, name );
            }

            this.stringsCache = fieldCache;
        }

        // This uses equals on the String, not identity, so any string with the same characters
        // finds the constant.
        String name = this.stringsCache.get( constantValue );

        return name == null ? defaultName : name;
    }
}
