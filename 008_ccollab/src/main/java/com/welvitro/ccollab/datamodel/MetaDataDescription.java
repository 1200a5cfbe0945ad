/*
 * Wraps one stored custom-field definition and exposes its category, title, sequence, value type,
 * length limits and regex. Every setter writes straight into the shared data record. Title and
 * sequence changes also purge the engine's metadata caches, and min/max changes re-clamp the range
 * to the bounds of the current type. A field is inactive exactly when its sequence equals
 * INACTIVE_SEQ, and the static filters rely on that test. The nested enum maps each declared type
 * to a storage form that converts raw objects and creates blank value records. The static visit
 * routes a field to the visitor callback for its type.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.api.IMetaDataDescription;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.UtcDateUtils;
import com.welvitro.util.commons.ArrayUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Describes a user-defined custom field, allowing elements to store values with extra fields.
 * <p/>
 * This class defines the list of extra fields that a given element can store.
 *
 * @see MetaDataValue
 */
public class MetaDataDescription extends EngineObjectBase<MetaDataDescription, MetaDataDescriptionData> implements IMetaDataDescription
{
    /**
     * Shared zero-length array, so callers can return or pass an empty typed array without
     * allocating one each time.
     */
    public static final MetaDataDescription[] EMPTY_ARRAY = new MetaDataDescription[0];

    /**
     * Magic number to represent a field as inactive.
     */
    public static final int INACTIVE_SEQ = 99999;

    public MetaDataDescription(Engine engine, MetaDataDescriptionData data)
    {
        super(engine, data);
    }

    public String toString()
    {
        return "MDD #" + getId() + ": " + getTitle() + ":" + getSequenceNumber();
    }

    /**
     * Orders by category, then sequence, then title, then id, so records compare equal only when
     * all four match. For example, in one category a field with sequence 2 sorts before an
     * inactive one with sequence 99999, whatever their titles.
     */
    public int compareTo(MetaDataDescription other)
    {
        int cmp = getCategory().compareTo(other.getCategory());
        if (cmp == 0)
        {
            cmp = CompareUtils.compare(getSequenceNumber(), other.getSequenceNumber());
            if (cmp == 0)
            {
                cmp = getTitle().compareTo(other.getTitle());
                if (cmp == 0)
                {
                    cmp = getId().compareTo(other.getId());
                }
            }
        }
        return cmp;
    }

    @Override
    protected void deleteParts()
    {
        getEngine().purgeMetaDataCaches();
    }

    public boolean isActive()
    {
        // The sequence alone decides activity: setSequenceNumber(99999) deactivates a field just
        // as makeInactive does, and any other value, including a negative one, reactivates it.
        return getSequenceNumber() != INACTIVE_SEQ;
    }

    /* Getters and setters */

    public String getCategory()
    {
        return data.category;
    }

    public String getTitle()
    {
        return data.title;
    }

    public void setTitle(String title)
    {
        // A null title is ignored rather than stored; a real change purges the caches so they drop
        // the old title.
        if (title != null)
        {
            data.title = title;
            getEngine().purgeMetaDataCaches();
        }
    }

    public String getDescription()
    {
        return data.description;
    }

    public void setDescription(String desc)
    {
        // Unlike setTitle, this setter does not purge the metadata caches.
        if (desc != null)
        {
            data.description = desc;
        }
    }

    public int getSequenceNumber()
    {
        return data.seq;
    }

    public void setSequenceNumber(int sequenceNumber)
    {
        data.seq = sequenceNumber;
        // The sequence drives both ordering and the active flag, so the caches are purged on every
        // change, even when the value is unchanged.
        getEngine().purgeMetaDataCaches();
    }

    public void makeInactive()
    {
        setSequenceNumber(INACTIVE_SEQ);
    }

    public Type getType()
    {
        // The type is kept as one database character and decoded again on each call.
        return Type.fromDatabaseChar(data.type);
    }

    public Class<? extends EngineObjectBase<?, ?>> getTargetType()
    {
        return MetaDataUtilities.fromTargetTypeString(data.targetType);
    }

    public int getMinimum()
    {
        return data.min;
    }

    public void setMinimum(int x)
    {
        data.min = x;
        // clampRange only raises min and lowers max to the type's bounds; it does not make sure
        // min stays at or below max.
        data.clampRange();
    }

    public int getMaximum()
    {
        return data.max;
    }

    public void setMaximum(int x)
    {
        data.max = x;
        data.clampRange();
    }

    public String getValidatorText()
    {
        return data.validator;
    }

    public void setValidatorText(String regex)
    {
        // Null becomes the empty string, which validateInput reads as "no regex".
        data.validator = (regex == null ? "" : regex);
    }

    /**
     * Validate an input string against this field, according to its type, length, and validation rules.
     *
     * @param input The value to validate
     * @return An error message describing how the input did not validate, or <code>null</code> if the input value is OK.
     */
    public String validateInput(String input)
    {
        // Input must be non-null. The checks run in order (maximum length, minimum length, then
        // regex), and the first failure is returned. For example, with a maximum of 10, "hello
        // world!" gives "Data too long - maximum length is 10 characters, you supplied 12."
        int len = input.length();

        if (len > getMaximum())
        {
            return "Data too long - maximum length is " + getMaximum() + " characters, you supplied " + len + ".";
        }

        if (len < getMinimum())
        {
            return "Data too short - minimum length is " + getMinimum() + " characters, you supplied " + len + ".";
        }

        // Now enforce the reg. expression if set.
        if (!StringUtils.isBlank(getValidatorText()))
        {
            // Pattern.matches needs the whole input to match, not just a substring. The pattern is
            // compiled again on every call, and an invalid stored regex throws
            // PatternSyntaxException.
            if (!Pattern.matches(getValidatorText(), input))
            {
                return "Data must match this Java-style regular expression: " + getValidatorText();
            }
        }

        return null;
    }

    public IDropDownItem[] getDropDownItems(boolean onlyActive)
    {
        return getDropDownMetaItems(onlyActive);
    }

    public MetaDataSelectItem[] getDropDownMetaItems(boolean onlyActive)
    {
        // The items come from the engine; with onlyActive set, the engine's lookup gets that flag
        // to restrict the list.
        return getEngine().metaDataSelectItemsForField(this, onlyActive);
    }

    public static MetaDataDescription[] getActiveItems(MetaDataDescription[] metaData)
    {
        // Walks from the end so that removing index i never shifts an element still to be visited.
        // For example, [active, inactive, active] keeps index 2, drops index 1 and keeps index 0,
        // giving [active, active].
        int i = metaData.length;
        while (i-- > 0)
        {
            if (!metaData[i].isActive())
            {
                metaData = (MetaDataDescription[]) ArrayUtils.remove(metaData, i);
            }
        }
        return metaData;
    }

    public static MetaDataDescription[] getInactiveItems(MetaDataDescription[] metaData)
    {
        // Same backward walk as getActiveItems, but with the test reversed so that only inactive
        // fields remain.
        int i = metaData.length;
        while (i-- > 0)
        {
            if (metaData[i].isActive())
            {
                metaData = (MetaDataDescription[]) ArrayUtils.remove(metaData, i);
            }
        }
        return metaData;
    }

    /**
     * Storage forms for field values. Each constant binds the value-data class that holds it and
     * converts raw objects into that form, with null always passing through as null.
     */
    public static enum UnderlyingType
    {
        STRING(MetaDataValueStringData.class)
        {
            public String convertFrom(Object object)
            {
                if (object == null)
                {
                    return null;
                }
                return object.toString();
            }
        },
        BIGSTRING(MetaDataValueStringBigData.class)
        {
            public String convertFrom(Object object)
            {
                if (object == null)
                {
                    return null;
                }
                return object.toString();
            }
        },
        INTEGER(MetaDataValueIntegerData.class)
        {
            public Integer convertFrom(Object object)
            {
                if (object == null)
                {
                    return null;
                }
                else if (object instanceof Integer)
                {
                    return (Integer) object;
                }
                else if (object instanceof Number)
                {
                    return ((Number) object).intValue();
                }
                else
                {
                    // Objects that are not numbers are parsed from their string form through
                    // NumberUtils, with 0 passed as the second argument.
                    return NumberUtils.parseInteger(object.toString(), 0);
                }
            }
        },
        INTEGER_SET(MetaDataValueIntegerData.class)
        {
            @SuppressWarnings("unchecked")
            public Set<Integer> convertFrom(Object object)
            {
                // A single Number becomes a one-element immutable set. A Collection is converted
                // element by element through INTEGER, so duplicates collapse: [1, 1L, 2.9] gives
                // {1, 2}. Any other object gives an immutable empty set.
                if (object == null)
                {
                    return null;
                }
                else if (object instanceof Number)
                {
                    return Collections.singleton((Integer) INTEGER.convertFrom(object));
                }
                else if (object instanceof Collection)
                {
                    Collection<?> valueSet = (Collection<?>) object;
                    Set<Integer> intSet = new HashSet<Integer>(valueSet.size() * 2);
                    for (Object value : valueSet)
                    {
                        intSet.add((Integer) INTEGER.convertFrom(value));
                    }

                    return intSet;
                }
                else
                {
                    return Collections.emptySet();
                }
            }
        },
        CHARACTER(MetaDataValueCharacterData.class)
        {
            public Character convertFrom(Object object)
            {
                if (object == null)
                {
                    return null;
                }
                else if (object instanceof Character)
                {
                    return (Character) object;
                }
                else
                {
                    // Objects that are not Characters take the first character of their string
                    // form; an empty string yields '?'.
                    String str = object.toString();
                    if (str.length() > 0)
                    {
                        return str.charAt(0);
                    }
                    else
                    {
                        return '?';
                    }
                }
            }
        },
        DATE(MetaDataValueDateData.class)
        {
            public Date convertFrom(Object object)
            {
                if (object == null)
                {
                    return null;
                }
                else if (object instanceof Date)
                {
                    return (Date) object;
                }
                else
                {
                    // A non-null object that is not a Date is not parsed; it is replaced by
                    // whatever UtcDateUtils.UTC() returns.
                    return UtcDateUtils.UTC();
                }
            }
        };

        private final Class<? extends MetaDataValueDataBase<?>> dataModelClass;

        UnderlyingType(Class<? extends MetaDataValueDataBase<?>> dataModelClass)
        {
            this.dataModelClass = dataModelClass;
        }

        public abstract Object convertFrom(Object object);

        public Class<? extends MetaDataValueDataBase<?>> getDataModelValueClass()
        {
            return dataModelClass;
        }

        public MetaDataValueDataBase<?> getDataModuleValueInstance()
        {
            try
            {
                // Creates the value record through its public no-arg constructor. Each checked
                // reflection failure is rethrown as an AssertionError, so callers have no checked
                // exceptions to handle.
                return getDataModelValueClass().getConstructor().newInstance();
            }
            catch (IllegalAccessException e)
            {
                throw new AssertionError("unable to create data model object: " + e.getMessage());
            }
            catch (InvocationTargetException e)
            {
                throw new AssertionError("unable to create data model object: " + e.getMessage());
            }
            catch (NoSuchMethodException e)
            {
                throw new AssertionError("unable to create data model object: " + e.getMessage());
            }
            catch (InstantiationException e)
            {
                throw new AssertionError("unable to create data model object: " + e.getMessage());
            }
        }

        public static UnderlyingType get(Type p)
        {
            // Several declared types share one storage form: HASH and SELECTION are stored as
            // INTEGER, and MULTI_SELECTION as INTEGER_SET. A null type throws NullPointerException
            // at the switch.
            switch (p)
            {
                case STRING:
                    return STRING;

                case INTEGER:
                    return INTEGER;

                case CHARACTER:
                    return CHARACTER;

                case HASH:
                    return INTEGER;

                case STRINGBIG:
                    return BIGSTRING;

                case DATE:
                    return DATE;

                case SELECTION:
                    return INTEGER;

                case MULTI_SELECTION:
                    return INTEGER_SET;

                case INTEGER_SET:
                    return INTEGER_SET;

                default:
                    throw new RuntimeException("Unrecognized MetaDataDescription type");
            }
        }
    }

    static void visit(Type p, final IMetaDataVisitor v, final MetaDataDescription mdd, final MetaDataObject eo)
    {
        // Every type except HASH and INTEGER_SET calls exactly one visitor callback; those two are
        // skipped silently.
        switch (p)
        {
            case STRING:
                v.visitStringCustomField(mdd, eo);
                break;

            case INTEGER:
                v.visitIntegerCustomField(mdd, eo);
                break;

            case CHARACTER:
                v.visitCharacterCustomField(mdd, eo);
                break;

            case HASH:
                // Hash not supported by visitor.
                break;

            case STRINGBIG:
                v.visitBigStringCustomField(mdd, eo);
                break;

            case DATE:
                v.visitDateCustomField(mdd, eo);
                break;

            case SELECTION:
                v.visitSelectionCustomField(mdd, eo);
                break;

            case MULTI_SELECTION:
                v.visitMultiSelectionCustomField(mdd, eo);
                break;

            case INTEGER_SET:
                break;

            default:
                throw new RuntimeException("Unrecognized MetaDataDescription type");
        }
    }

    public void visit(final IMetaDataVisitor v, final MetaDataObject eo)
    {
        Type t = getType();
        visit(t, v, this, eo);
    }
}
