package com.welvitro.ccollab.datamodel;

import com.google.common.base.Predicate;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;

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
 * Miscellaneous methods shared by all {@link IMetaDataValueData} implementations.
 */
public final class MetaDataUtilities {
    /**
     * Holds only static helpers, so any attempt to instantiate it fails, even through reflection.
     */
    private MetaDataUtilities() {
        //only static methods
        throw new AssertionError("cannot instantiate " + MetaDataUtilities.class);
    }

    /**
     * Compares a new list of allowed values for a dropdown with an existing set of metadata
     * items. The list of metadata items is modified to match the new list of values, minimizing
     * the number of disable/enable transactions.
     */
    public static boolean recomputeDropDownItems(String[] titles, MetaDataDescription dropDown) {
        Engine engine = dropDown.getEngine();
        boolean needsUpdate = false;

        //load the existing items before creating any new ones
        List<MetaDataSelectItem> existingItems =
            new ArrayList<MetaDataSelectItem>(dropDown.getDropDownMetaItems(false));

        // Holds every item matched or created so far. It is used to skip duplicate titles and,
        // after the loop, to choose which existing items to disable.
        Set<MetaDataSelectItem> itemsInUse = new HashSet<MetaDataSelectItem>();
        // nextSeqNo advances only for titles that are kept, so sequence numbers run 1..n with no
        // gaps. For example, titles {"A", "", "a", "B"} give A=1 and B=2.
        for (int k = 0, nextSeqNo = 1; k < titles.length; k++) {
            String title = StringUtils.defaultString(titles[k]).trim();
            // A null or blank title is dropped, but the result is still reported as changed.
            if (title.length() == 0) {
                needsUpdate = true;
                continue;
            }

            //find a match for this item
            MetaDataSelectItem item = null;
            for (MetaDataSelectItem existingItem : existingItems) {
                // Matching ignores case, so "High" reuses an existing "high" item; the exact
                // casing from titles is then written back below.
                if (existingItem.getTitle().equalsIgnoreCase(title)) {
                    item = existingItem;
                    break;
                }
            }

            //if the matching item is already used by an earlier title, skip this
            //duplicate title so no item is used twice
            if (item != null && itemsInUse.contains(item)) {
                // A duplicate title changes nothing stored, yet still makes the method return
                // true.
                needsUpdate = true;
                continue;
            }

            //if no match was found, create a new item with this title
            if (item == null) {
                // New items get an empty description and the current sequence number, the same
                // state the branch below forces on reused items.
                item = engine.metaDataSelectItemCreate(dropDown, title, "", nextSeqNo);
                existingItems.add(item);
                needsUpdate = true;
            } else {
                //make sure all field values match what we want
                if (!item.isEnabled()
                    || !item.getTitle().equals(title) || item.getSequenceNumber() != nextSeqNo) {
                    // Any difference in enabled state, exact title or position rewrites all four
                    // fields, including clearing the description.
                    item.setSequenceNumber(nextSeqNo);
                    item.setDescription("");
                    item.setTitle(title);
                    item.setEnabled(true);
                    needsUpdate = true;
                }
            }
            itemsInUse.add(item);
            nextSeqNo++;
        }

        //disable all remaining unused items
        for (MetaDataSelectItem existingItem : existingItems) {
            // Leftover items are disabled, not deleted. Items that are already disabled do not
            // count as a change.
            if (!itemsInUse.contains(existingItem) && existingItem.isEnabled()) {
                existingItem.disable();
                needsUpdate = true;
            }
        }

        // True if anything was created, rewritten or disabled, or if the input contained blank or
        // duplicate titles.
        return needsUpdate;
    }

    /**
     * Writes one title per line with a newline after each, so any non-empty result ends in '\n'.
     * No items gives "".
     */
    public static String convertDropdownsToString(MetaDataDescription description) {
        StringBuilder buffer = new StringBuilder(300);
        List<MetaDataSelectItem> items = description.getDropDownMetaItems(true);
        for (MetaDataSelectItem item : items) {
            buffer.append(item.getTitle()).append('\n');
        }
        return buffer.toString();
    }

    /**
     * @return greater i.sequenceNumber value from the i list; Integer.MIN_VALUE for empty lists
     */
    public static int getMaxSequenceNumber(List<MetaDataDescription> items) {
        // Starts at Integer.MIN_VALUE so any sequence number, even a negative one, replaces it. An
        // empty list returns that value unchanged.
        int maxSequence = Integer.MIN_VALUE;
        for (MetaDataDescription item : items) {
            maxSequence = Math.max(item.getSequenceNumber(), maxSequence);
        }
        return maxSequence;
    }

    /**
     * Keeps only the text after the last dot, e.g. "com.welvitro.ccollab.datamodel.Review"
     * becomes "Review". fromTargetTypeString reverses this only for classes in this package.
     */
    static String toTargetTypeString(Class<? extends EngineObjectBase<?, ?>> targetClass) {
        if (targetClass == null) return null;
        String targetTypeString = targetClass.getName();
        targetTypeString = StringUtils.substringAfterLast(targetTypeString, ".");
        return targetTypeString;
    }

    static Class<? extends EngineObjectBase<?, ?>> fromTargetTypeString(String targetTypeString) {
        // Null, empty or whitespace-only names map back to a null class, mirroring a null
        // targetClass above.
        if (StringUtils.isBlank(targetTypeString)) return null;

        try {
            // Resolves names only within com.welvitro.ccollab.datamodel, so the name must be a
            // simple name produced by toTargetTypeString.
            Class<?> targetType =
                Class.forName("com.welvitro.ccollab.datamodel." + targetTypeString);
            // Generic casts are not checked at runtime, so the loaded class is returned as-is.
            @SuppressWarnings("unchecked")
            Class<? extends EngineObjectBase<?, ?>> castTargetType = (Class<? extends EngineObjectBase<?, ?>>) targetType;
            return castTargetType;
        } catch (ClassNotFoundException e) {
            // An unknown name is logged and yields null rather than an exception.
            log.error("Could not load target type: '" + targetTypeString + "'", e);
            return null;
        }
    }

    /**
     * Converts all of the items in <code>items</code> to a list of strings containing
     * their {@link IDropDownItem#getValue() values}, sorts the list of values, and then
     * concatenates them together into one String, separated by linefeeds. Empty or null
     * collections result in an empty string. This is basically the inverse of the
     * {@link #convertStringValueToItemSet(String, Iterable)} method.
     *
     * @param items a collection of items to generate a string for
     * @return a string containing one item value per line, or an empty string if
     * items are null or empty
     */
    public static String convertItemSetToStringValue(Collection<? extends IDropDownItem> items) {
        if (SmartBearUtils.isEmpty(items)) return "";
        ArrayList<String> values = new ArrayList<String>(items.size());
        for (IDropDownItem item : items) {
            values.add(item.getValue());
        }
        // Sorting makes the string independent of iteration order, so equal sets give equal
        // strings. The order is case-sensitive natural String order.
        Collections.sort(values);
        // E.g. values "b" and "a" give "a\nb", with no trailing newline, unlike
        // convertDropdownsToString.
        return StringUtils.join(values, '\n');
    }

    /**
     * Generates a set of selected items out of a newline-separated list of values and a
     * set of items to choose from. Leading and trailing whitespace of each value
     * is ignored. The order of items in the returned set is not guaranteed, so if you
     * want to do something with the items IN ORDER, iterate over <code>items</code> instead.
     *
     * @param valueList a newline-separated list of item names
     * @param items a collection of items to choose selected items from
     * @return set of selected items; may be empty
     */
    public static <I extends IDropDownItem> Set<I> convertStringValueToItemSet(String valueList,
        Iterable<I> items) {
        // Both null and "" return an immutable empty set.
        if (StringUtils.isEmpty(valueList)) return Collections.emptySet();
        return convertStringValuesToItemSet(Arrays.asList(Strings.breakIntoLines(valueList)), items);
    }

    /**
     * Generates a set of selected items out of a list of values and a
     * set of items to choose from. Leading and trailing whitespace of each value
     * is ignored. The order of items in the returned set is not guaranteed, so if you
     * want to do something with the items IN ORDER, iterate over <code>items</code> instead.
     *
     * @param valueList a list of item names
     * @param items a collection of items to choose selected items from
     * @return set of selected items; may be empty
     */
    public static <I extends IDropDownItem> Set<I> convertStringValuesToItemSet(
        List<String> valueList, Iterable<I> items) {
        if (SmartBearUtils.isEmpty(valueList)) return Collections.emptySet();
        Set<I> selected = new HashSet<I>(valueList.size() * 2);
        for (String value : valueList) {
            // Only the input value is trimmed. Item values must match it exactly, including case,
            // and every item with that value is selected.
            value = value.trim();
            for (I item : items) {
                if (item.getValue().equals(value)) selected.add(item);
            }
        }
        return selected;
    }

    /**
     * Extracts the metadata value from each item and parses it as an integer.
     * If an item's value cannot be parsed as a positive integer it is ignored (instead of
     * throwing an exception).
     *
     * @param items set of items
     * @return set of integers converted from each item's metadata value converted to an integer
     */
    public static Set<Integer> convertMetaDataItemsToItemIds(Set<? extends IDropDownItem> items) {
        if (SmartBearUtils.isEmpty(items)) return Collections.emptySet();
        Set<Integer> result = new HashSet<Integer>(items.size() * 2);
        for (IDropDownItem item : items) {
            // Unparsable values fall back to 0 and are dropped together with zero and negative
            // ids. Equal ids collapse into one entry.
            int id = NumberUtils.parseInteger(item.getValue(), 0);
            if (id > 0) result.add(id);
        }
        return result;
    }

    /**
     * Converts each item in <code>items</code> into its matching dropdown item title.
     * Empty lists or collections return the empty list (never return null).
     *
     * @param items collection of items
     * @return a list of {@link IDropDownItem#getDisplayName() titles}; never null but may be
     * empty.
     */
    public static List<String> convertDropDownItemsToTitles(
        Collection<? extends IDropDownItem> items) {
        // The empty list returned here is immutable, so callers must not add to it.
        if (SmartBearUtils.isEmpty(items)) return Collections.emptyList();
        List<String> result = new ArrayList<String>(items.size());
        for (IDropDownItem item : items) {
            result.add(item.getDisplayName());
        }
        return result;
    }

    /**
     * Converts an iterable list of strings into an iterable list of matching
     * drop down items. At most one item is returned per title.
     * Items in <code>itemTitles</code> that don't match any item in <code>allItems</code>
     * are ignored, so the size of the returned list can be anywhere from 0 to
     * <code>itemTitles.size()</code>.
     *
     * @param itemTitles list of titles to convert into items
     * @param allItems all items to select from
     * @return list items for each title; never null but possibly empty or smaller than
     * <code>itemTitles.size()</code>.
     */
    public static List<IDropDownItem> convertTitlesToDropDownItems(
        Collection<String> itemTitles,
        Collection<? extends IDropDownItem> allItems) {
        // If either side is null or empty, the result is an immutable empty list.
        if (SmartBearUtils.isEmpty(itemTitles) || SmartBearUtils.isEmpty(allItems)) {
            return Collections.emptyList();
        }
        List<IDropDownItem> result = new ArrayList<IDropDownItem>(itemTitles.size());
        for (String title : itemTitles) {
            for (IDropDownItem item : allItems) {
                // Display names are compared ignoring case, and the first match wins for each
                // title. The same item appears twice if two titles such as "Bug" and "bug" both
                // match it.
                if (item.getDisplayName().equalsIgnoreCase(title)) {
                    result.add(item);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Find the item which has a title matching <code>itemTitle</code> and return it.
     *
     * @param itemTitle title of item to locate in <code>allItems</code>
     * @param allItems all items
     * @return item in <code>allItems</code> with a title that equals <code>itemTitle</code> ignoring case,
     * or null if none found
     */
    public static IDropDownItem convertTitleToDropDownItem(
        String itemTitle,
        Collection<? extends IDropDownItem> allItems) {
        List<IDropDownItem> result = convertTitlesToDropDownItems(
            Collections.singleton(itemTitle), allItems
        );
        // Null when nothing matches, including when allItems is null or empty.
        if (result.size() == 0) return null;
        return result.get(0);
    }

    /**
     * @return true if the given metadata description matches a built-in field that
     * is always hidden from the user.
     */
    public static boolean isHiddenCustomField(MetaDataDescription desc) {
        // Only the Review Reject Reasons field counts as hidden.
        return isReviewRejectReasons(desc);
    }

    /**
     * @return true if the given metadata description matches the built-in "Review Reject Reasons" field
     */
    public static boolean isReviewRejectReasons(MetaDataDescription desc) {
        // Both category and title must match exactly, including case. Because the constants are
        // the receivers, null values simply fail the match.
        return "AdminReviewFields".equals(desc.getCategory())
            && "Review Reject Reasons".equals(desc.getTitle());
    }

    public static final Predicate<MetaDataDescription> REVIEW_REJECT_REASONS_PREDICATE =
        new Predicate<MetaDataDescription>() {
            @Override
            public boolean apply(MetaDataDescription customField) {
                return isReviewRejectReasons(customField);
            }
        };

    public static final Predicate<MetaDataDescription> USER_VISIBLE_PREDICATE =
        new Predicate<MetaDataDescription>() {
            @Override
            public boolean apply(MetaDataDescription customField) {
                // The exact complement of isHiddenCustomField, for filtering fields shown to
                // users.
                return !isHiddenCustomField(customField);
            }
        };

    private static final Log log = LogFactory.getLog(MetaDataUtilities.class);
}
