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

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A collection of functions to work with meta data
 */
public final class MetaDataUtilities {
    /**
     * Don't allow constructing objects of this class, since nothing needs to access its internals, and all its
     * functions are static
     */
    private MetaDataUtilities() {
        // Thrown so that construction fails even when attempted through reflection.
        throw new AssertionError("cannot instantiate " + MetaDataUtilities.class);
    }

    /**
     * Reassigns the sequence numbers of items of a drop down field according to given titles and also disables all
     * other items in the field not present in the list of titles.
     * 
     * @param titles The titles to assign to the drop down field, in the specified sequence.
     * @param dropDown the drop down to work with
     * @return true if this method call results in a change in the drop down items.
     */
    public static boolean recomputeDropDownItems(String[] titles, MetaDataDescription dropDown) {
        Engine engine = dropDown.getEngine();
        boolean needsUpdate = false;

        List<MetaDataSelectItem> existingItems = dropDown.getDropDownMetaItems(false);
        final HashSet<MetaDataSelectItem> itemsInUse = new HashSet<MetaDataSelectItem>();

        // Sequence numbers start at 1 and advance only for titles that are kept, so blanks and
        // duplicates leave no gaps. For example, ["A", "", "a", "B"] gives A=1 and B=2.
        int nextSeqNo = 1;

        for (int k = 0; k < titles.length; k++) {
            String title = StringUtils.defaultString(titles[k]).trim();

            if (title.length() != 0) {
                MetaDataSelectItem item = null;
                // 1. Look for an item that was already in the drop down and had this title before
                for (MetaDataSelectItem existingItem : existingItems) {
                    // Matching ignores case and takes the first existing item, so a title that
                    // differs only in case reuses that item and renames it.
                    if (existingItem.getTitle().equalsIgnoreCase(title)) {
                        item = existingItem;
                        break;
                    }
                }

                if (item == null) {
                    for (MetaDataSelectItem usedItem : itemsInUse) {
                        if (usedItem.getTitle().equalsIgnoreCase(title)) {
                            item = usedItem;
                            break;
                        }
                    }
                }

                // A title already used earlier in this call, ignoring case, gets no item or
                // sequence number. It only sets the change flag.
                if (item != null && itemsInUse.contains(item)) {
                    needsUpdate = true; // duplicate entry
                } else {
                    // 2. If not found, create an entry for it
                    if (item == null) {
                        item = engine.metaDataSelectItemCreate(dropDown, title, "", nextSeqNo);
                        needsUpdate = true;
                    } else {
                        // 3. If found, then make sure it is enabled and with the right sequence number and description
                        if (!(item.isEnabled() && item.getTitle().equals(title) && item.getSequenceNumber() == nextSeqNo)) {
                            item.setSequenceNumber(nextSeqNo);
                            item.setDescription("");
                            item.setTitle(title);
                            item.setEnabled(true); // might have been disabled before, need to enable it
                            needsUpdate = true;
                        }
                    }
                    itemsInUse.add(item);
                    nextSeqNo++;
                }
            } else {
                // Blank or null titles are dropped but still count as a change.
                needsUpdate = true; // empty title
            }
        }

        // 4. Disable items that were in the drop down before but are not present in the new list of titles
        for (MetaDataSelectItem existingItem : existingItems) {
            if (!itemsInUse.contains(existingItem)) {
                // disable old unused titles
                if (existingItem.isEnabled()) {
                    existingItem.disable();
                    needsUpdate = true;
                }
            }
        }

        return (needsUpdate);
    }

    /**
     * Coverts an existing drop down to a bulk string of titles, separated by new lines in the correct sequence.
     * 
     * @param description the meta data description to use.
     * @return a string containing the titles of the drop down items.
     */
    public static String convertDropdownsToString(MetaDataDescription description) {
        StringBuilder buffer = new StringBuilder(300);

        // Every title ends with '\n', including the last one, and an empty drop down gives "".
        List<MetaDataSelectItem> items = description.getDropDownMetaItems(true);
        for (MetaDataSelectItem item : items) {
            buffer.append(item.getTitle()).append('\n');
        }

        return (buffer.toString());
    }

    /**
     * @return the maximum sequence number found in the given list.
     */
    public static int getMaxSequenceNumber(List<MetaDataDescription> items) {
        // An empty list returns Integer.MIN_VALUE.
        int maxSequence = Integer.MIN_VALUE;
        for (MetaDataDescription item : items) {
            maxSequence = Math.max(item.getSequenceNumber(), maxSequence);
        }
        return maxSequence;
    }

    static String toTargetTypeString(Class<? extends EngineObjectBase<?, ?>> targetClass) {
        if (targetClass == null) {
            return (null);
        }

        // Keeps only the simple class name, so com.welvitro.ccollab.datamodel.Review becomes
        // "Review".
        String targetTypeString = targetClass.getName();
        targetTypeString = StringUtils.substringAfterLast(targetTypeString, ".");

        return (targetTypeString);
    }

    static Class<? extends EngineObjectBase<?, ?>> fromTargetTypeString(String targetTypeString) {
        if (StringUtils.isBlank(targetTypeString)) {
            return (null);
        }
        try {
            // The simple name is resolved only inside this package, mirroring toTargetTypeString.
            // The generic cast is not checked at runtime.
            @SuppressWarnings("unchecked")
            Class<? extends EngineObjectBase<?, ?>> targetType = (Class<? extends EngineObjectBase<?, ?>>) Class
                    .forName("com.welvitro.ccollab.datamodel." + targetTypeString);

            return targetType;
        } catch (ClassNotFoundException e) {
            // An unknown name is logged and returns null instead of throwing.
            log.error("Could not load target type: '" + targetTypeString + "'", e);
            return (null);
        }
    }

    /**
     * Converts a set of meta data select items to a string of their values.
     * 
     * @param items any collection of meta data select items
     * @return '\n' separated string of values
     */
    public static String convertItemSetToStringValue(Collection<? extends IDropDownItem> items) {
        if (SmartBearUtils.isEmpty(items)) {
            return ("");
        }
        ArrayList<String> values = new ArrayList<String>(items.size());
        for (IDropDownItem item : items) {
            values.add(item.getValue());
        }
        // Values sort as strings, so ids 9 and 10 give "10\n9" whatever the input order.
        Collections.sort(values);
        return StringUtils.join(values, '\n');
    }

    /**
     * Locates items with the corresponding values in the {@code valueList} input.
     * 
     * @param valueList value strings joined by '\n'
     * @param items all available drop down items
     * @return matched items
     */
    public static <I extends IDropDownItem> Set<I> convertStringValueToItemSet(String valueList, Iterable<I> items) {
        if (StringUtils.isEmpty(valueList)) {
            return (Collections.emptySet());
        }
        return convertStringValuesToItemSet(Arrays.asList(Strings.breakIntoLines(valueList)), items);
    }

    /**
     * Locates items with the corresponding values in the {@code valueList} input.
     * 
     * @param valueList list of value strings
     * @param items all available drop down items
     * @return matched items
     */
    public static <I extends IDropDownItem> Set<I> convertStringValuesToItemSet(List<String> valueList, Iterable<I> items) {
        if (SmartBearUtils.isEmpty(valueList)) {
            return (Collections.emptySet());
        }

        Set<I> selected = new HashSet<I>(valueList.size() * 2);
        for (String value : valueList) {
            // Whitespace around each value is ignored. Every item is scanned for every value, and
            // the set keeps one entry per matching item.
            String targetValue = value.trim();
            for (I item : items) {
                if (item.getValue().equals(targetValue)) {
                    selected.add(item);

                    // match found - keep searching for the next one
                }
            }
        }
        return selected;
    }

    /**
     * @return the ids of the drop down items passed in
     */
    public static Set<Integer> convertMetaDataItemsToItemIds(Set<? extends IDropDownItem> items) {
        if (SmartBearUtils.isEmpty(items)) {
            return Collections.emptySet();
        }

        Set<Integer> result = new HashSet<Integer>(items.size() * 2);
        for (IDropDownItem item : items) {
            // Values that do not parse, or that parse to zero or less, are left out.
            int id = NumberUtils.parseInteger(item.getValue(), 0);
            if (id > 0) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Converts items to titles.
     * 
     * @param items drop down items
     * @return titles of those items in the input, in the same order they are in the input.
     */
    public static List<String> convertDropDownItemsToTitles(Collection<? extends IDropDownItem> items) {
        if (SmartBearUtils.isEmpty(items)) {
            return (Collections.emptyList());
        }

        List<String> result = new ArrayList<String>(items.size());
        for (IDropDownItem item : items) {
            result.add(item.getDisplayName());
        }
        return (result);
    }

    /**
     * Restores items from titles.
     * 
     * @param itemTitles titles of items
     * @param allItems all available drop down items where additional information about them is.
     * @return items in the same sequence as titles. Each title will be matched against an item display name. Titles
     *         which are not matched against any item will be ignored.
     */
    public static List<IDropDownItem> convertTitlesToDropDownItems(Collection<String> itemTitles, Collection<? extends IDropDownItem> allItems) {
        // If either collection is empty, the result is an empty list.
        if (SmartBearUtils.isEmpty(itemTitles) || SmartBearUtils.isEmpty(allItems)) {
            return (Collections.emptyList());
        }

        List<IDropDownItem> result = new ArrayList<IDropDownItem>(itemTitles.size());
        for (String title : itemTitles) {
            for (IDropDownItem item : allItems) {
                // Matching ignores case and takes the first item per title. A title repeated in
                // the input adds the same item again.
                if (item.getDisplayName().equalsIgnoreCase(title)) {
                    result.add(item);
                    break;
                }
            }
        }

        return (result);
    }

    /**
     * Restores an item from its title.
     * 
     * @param itemTitle title of itemz
     * @param allItems all available drop down items where additional information about them is.
     * @return item in the passed in title; {@code null} when there is no such item in allItems
     */
    public static IDropDownItem convertTitleToDropDownItem(String itemTitle, Collection<? extends IDropDownItem> allItems) {
        // Uses the same case-insensitive first-match rule as convertTitlesToDropDownItems.
        List<IDropDownItem> result = convertTitlesToDropDownItems(Collections.singleton(itemTitle), allItems);
        if (result.size() == 0) {
            return (null);
        }
        return (result.get(0));
    }

    public static boolean isHiddenCustomField(MetaDataDescription desc) {
        // The reject-reasons field is the only field treated as hidden.
        return isReviewRejectReasons(desc);
    }

    public static boolean isReviewRejectReasons(MetaDataDescription desc) {
        // Both the category and the title must match exactly, including case.
        return ("AdminReviewFields".equals(desc.getCategory()) && "Review Reject Reasons".equals(desc.getTitle()));
    }

    /**
     * Predicate that matches reject reason meta data field value
     */
    public static final Predicate<MetaDataDescription> REVIEW_REJECT_REASONS_PREDICATE = new Predicate<MetaDataDescription>() {

        @Override
        public boolean apply(@Nonnull MetaDataDescription customField) {
            return MetaDataUtilities.isReviewRejectReasons(customField);
        }
    };

    /**
     * Predicate that returns false for meta data fields hidden from the user
     */
    public static final Predicate<MetaDataDescription> USER_VISIBLE_PREDICATE = new Predicate<MetaDataDescription>() {

        @Override
        public boolean apply(@Nonnull MetaDataDescription customField) {
            return (!isHiddenCustomField(customField));
        }
    };

    /**
     * Predicate that matches external review fields
     */
    public static final Predicate<MetaDataDescription> REVIEW_EXTERNAL_PREDICATE = new Predicate<MetaDataDescription>() {
        @Override
        public boolean apply(@Nonnull MetaDataDescription customField) {
            // Matches either of the two titles, but only within the ReviewInternalFields category.
            return ("ReviewInternalFields".equals(customField.getCategory()) &&
                    ("ExternalTaskId".equals(customField.getTitle()) || "JiraIssueId".equals(customField.getTitle())));
        }
    };

    private static final Log log = LogFactory.getLog(MetaDataUtilities.class);
}
