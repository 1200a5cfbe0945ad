package com.welvitro.ccollab.datamodel;

import com.welvitro.util.NumberUtils;
import com.welvitro.util.Strings;
import com.welvitro.util.commons.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers that convert drop-down items to and from titles, stored values and ids, and that
 * rebuild a drop-down field's item list from a list of titles.
 */
public final class MetaDataUtilities
{
    /**
     * Throws so that even reflective construction fails.
     */
    private MetaDataUtilities()
    {
        throw new AssertionError( "cannot instantiate " + MetaDataUtilities.class );
    }

    /**
     * Recomputes the appropriate values for the drop downs from the titles.
     * If {@code true} is returned, then the list of drop downs have been altered and need to be saved.
     * If {@code false} is returned, then the given data already matches the given metadata field.
     *
     * @param titles new values for the drop downs
     * @param dropDown to be updated, assumed to be of drop down type
     * @return {@code true} if rebinding is required
     */
    public static boolean recomputeDropDownItems( String[] titles, MetaDataDescription dropDown )
    {
        boolean needsUpdate;
        Engine engine = dropDown.getEngine();
        needsUpdate = false;
        List<MetaDataSelectItem> existingItems = dropDown.getDropDownMetaItems( false );
        HashSet<MetaDataSelectItem> itemsInUse = new HashSet<MetaDataSelectItem>();

        // Sequence numbers run 1..n over accepted titles only; blank and duplicate entries take no
        // number. Titles {"A", "", "a", "B"} give A=1 and B=2.
        int nextSeqNo = 1;
        for ( int k = 0; k < titles.length; k++ )
        {
            // A null entry is treated like a blank one.
            String title = StringUtils.defaultString(titles[k]).trim();

            // jump over blank new items
            if ( 0 == title.length() )
            {
                // A blank entry still counts as a change, so the caller saves.
                needsUpdate = true;
                continue;
            }

            // find the item with this title, ignoring case
            MetaDataSelectItem item = null;
            // Titles are compared ignoring case, so a case-only edit alters the existing item
            // instead of creating a new one.
            for (MetaDataSelectItem existingItem : existingItems)
            {
                if ( existingItem.getTitle().equalsIgnoreCase( title ) )
                {
                    item = existingItem;
                    break;
                }
            }
            if ( null == item )
            {
                for (MetaDataSelectItem usedItem : itemsInUse)
                {
                    if ( usedItem.getTitle().equalsIgnoreCase( title ) )
                    {
                        item = usedItem;
                        break;
                    }
                }
            }

           // A second title matching an item already taken in this pass is dropped.
           if ( null != item && itemsInUse.contains(item) )
           {
                // duplicate title, skip it
                needsUpdate = true;
                continue;
            }

            if ( null == item )
            {
                // no item with that name
                item = engine.metaDataSelectItemCreate( dropDown, title, "", nextSeqNo );
                needsUpdate = true;
            }
            else if ( !item.isEnabled() || !item.getTitle().equals( title ) || item.getSequenceNumber() != nextSeqNo )
            {
                // we found the item, but this is different, alter it
                item.setSequenceNumber( nextSeqNo );
                item.setDescription( "" );
                item.setTitle( title );
                item.setEnabled( true );
                needsUpdate = true;
            }

            itemsInUse.add(item);
            nextSeqNo++;
        }

        // disable any items that were not set
        for (MetaDataSelectItem existingItem : existingItems)
        {
            if ( !itemsInUse.contains( existingItem ) && existingItem.isEnabled() )
            {
                existingItem.disable();
                needsUpdate = true;
            }
        }
        return needsUpdate;
    }

    /**
     * Returns the drop downs in a newline separated text string.
     *
     * @param description to be converted
     * @return string of items separated by newline
     */
    public static String convertDropdownsToString( MetaDataDescription description )
    {
        // Every title is followed by a newline, the last included: titles A and B give "A\nB\n".
        // No items give "".
        StringBuilder buffer = new StringBuilder( 300 );
        List<MetaDataSelectItem> items = description.getDropDownMetaItems( true );
        for (MetaDataSelectItem item : items)
        {
            buffer.append(item.getTitle()).append('\n');
        }
        return buffer.toString();
    }

    /**
     * An empty list returns Integer.MIN_VALUE, so callers must check for it before adding 1.
     */
    public static int getMaxSequenceNumber(List<MetaDataDescription> items)
    {
        int maxSequence = Integer.MIN_VALUE;
        for (MetaDataDescription item : items)
        {
            maxSequence = Math.max(item.getSequenceNumber(), maxSequence);
        }
        return maxSequence;
    }

    /**
     * Inverse of fromTargetTypeString. Only the simple name is stored:
     * com.welvitro.ccollab.datamodel.Review gives "Review". A nested class keeps its
     * "Outer$Inner" form, which Class.forName accepts.
     */
    static String toTargetTypeString(Class<? extends EngineObjectBase<?,?>> targetClass)
    {
        if (targetClass == null)
            return null;

        String targetTypeString = targetClass.getName();

        // strip off the package name
        targetTypeString = StringUtils.substringAfterLast(targetTypeString, ".");
        return targetTypeString;
    }

    static Class<? extends  EngineObjectBase<?,?>> fromTargetTypeString(String targetTypeString)
    {
        if (StringUtils.isBlank(targetTypeString))
            return null;

        try
        {
            // Names are only looked up in this package, so the stored string must come from
            // toTargetTypeString.
            Class<?> targetType = Class.forName("com.welvitro.ccollab.datamodel."+targetTypeString);

            Class<? extends  EngineObjectBase<?,?>> castTargetType = (Class<? extends  EngineObjectBase<?,?>>)targetType;
            return castTargetType;
        }
        catch( ClassNotFoundException e )
        {
            // An unknown name is logged and yields null rather than an exception.
            log.error( "Could not load target type: '"+targetTypeString+"'", e );
            return null;
        }
    }

    /**
     * Converts a collection of objects into a newline separated list.
     *
     * @param items drop down items to convert
     * @return string value of list or an empty string if input list is empty or null
     *
     * @see #convertStringValueToItemSet(String,Iterable)
     */
    public static String convertItemSetToStringValue( Collection<? extends IDropDownItem> items )
    {
    	if (CollectionUtils.isEmpty( items ) ) return "";

        // create an ascending sort
        ArrayList<String> values = new ArrayList<String>( items.size() );
        for ( IDropDownItem item : items )
        {
            values.add( item.getValue() );
        }
        // Values are sorted as strings, so "10" comes before "9"; the joined result has no
        // trailing newline.
        Collections.sort( values );

        return StringUtils.join( values, '\n' );
    }

    /**
     * Converts a newline separated list of values into a set of drop down items.
     *
     * @param valueList newline separated values, which may be empty
     * @param items collection to check each value for
     * @return set of items found, or an empty set if none are found
     *
     * @see #convertStringValuesToItemSet( java.util.List , Iterable )
     */
    public static <I extends IDropDownItem> Set<I> convertStringValueToItemSet( String valueList, Iterable<I> items )
    {
        // A null or empty string yields the immutable empty set.
        if (StringUtils.isEmpty( valueList )) return Collections.emptySet();

        return convertStringValuesToItemSet(Arrays.asList(Strings.breakIntoLines( valueList )), items );
    }

    /**
     * Converts a list of values into a set of drop down items.
     *
     * @param valueList values to convert
     * @param items collection to check each value for
     * @return set of items found, or an empty set if none are found
     *
     * @see #convertItemSetToStringValue(java.util.Collection)
     */
    public static <I extends IDropDownItem> Set<I> convertStringValuesToItemSet( List<String> valueList, Iterable<I> items )
    {
        // The empty result is immutable; otherwise a new mutable set is returned.
        if (CollectionUtils.isEmpty( valueList ) ) return Collections.emptySet();

        // make sure there are no duplicates
        Set<I> selected = new HashSet<I>( valueList.size()*2 );
        for (String value : valueList)
        {
            // Values are trimmed but matched case-sensitively; a value that matches no item is
            // ignored.
            String targetValue = value.trim();
            // Every item with that value is added, not only the first; the set keeps each item
            // once.
            for (I item : items)
            {
                if ( item.getValue().equals( targetValue ) )
                {
                    selected.add( item );
                }
            }
        }
        return selected;

    }

    /**
     * Converts a set of metadata items into a set of valid metadata ids.
     *
     * @param items the set to convert
     * @return corresponding ids to the items
     */
    public static Set<Integer> convertMetaDataItemsToItemIds( Set<? extends IDropDownItem> items )
    {
        if (CollectionUtils.isEmpty( items )) return Collections.emptySet();

        Set<Integer> result = new HashSet<Integer>( 2*items.size() );
        for (IDropDownItem item : items)
        {
            // Values that do not parse, or parse to 0 or less, are left out.
            int id = NumberUtils.parseInteger( item.getValue(), 0 );
            if ( id > 0 )
            {
                result.add( id );
            }
        }
        return result;
    }

    /**
     * Converts drop down items into their display names.
     * @param items to convert
     * @return exact number of text strings from first to last
     */
    public static List<String> convertDropDownItemsToTitles( Collection<? extends IDropDownItem> items )
    {
        // The result follows the iteration order of the collection; empty input gives an immutable
        // empty list.
        if ( CollectionUtils.isEmpty( items )) return Collections.emptyList();

        List<String> result = new ArrayList<String>( items.size() );
        for (IDropDownItem item : items)
        {
            result.add( item.getDisplayName() );
        }
        return result;
    }

    /**
     * Converts titles to drop down items, matching display names ignoring case.
     *
     * @param itemTitles to convert
     * @param allItems items to look the titles up in
     * @return the items found, in the order of the titles; titles without a match are skipped
     */
    public static List<IDropDownItem> convertTitlesToDropDownItems( Collection<String> itemTitles,
            Collection<? extends IDropDownItem> allItems )
    {
        if ( CollectionUtils.isEmpty( itemTitles ) || CollectionUtils.isEmpty( allItems )) return Collections.emptyList();


        List<IDropDownItem> result = new ArrayList<IDropDownItem>( itemTitles.size() );
        // Each title takes the first item whose display name matches ignoring case. A repeated
        // title repeats the item, and a null title matches nothing.
        for ( String title : itemTitles )
        {
            for ( IDropDownItem item : allItems )
            {
                if ( item.getDisplayName().equalsIgnoreCase( title ))
                {
                    result.add( item );
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Converts a single title to a drop-down item if possible.
     * @param itemTitle to convert
     * @return the item represented by the given title, or {@code null}
     */
    public static IDropDownItem convertTitleToDropDownItem( String itemTitle, Collection<? extends IDropDownItem> allItems )
    {
      // A null title matches nothing, so null is returned.
      List<IDropDownItem> result = convertTitlesToDropDownItems( Collections.singleton( itemTitle ), allItems );
      if ( 0 == result.size()) return null;
      else return result.get( 0 );
    }

    private static final Log log = LogFactory.getLog( MetaDataUtilities.class );
}
