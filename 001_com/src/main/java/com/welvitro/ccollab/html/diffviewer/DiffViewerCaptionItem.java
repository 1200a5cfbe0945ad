/*
 * Defines the caption items a diff viewer can show. Each item carries one bit flag, an HTML name
 * and a help text. A selection of items is held as a single int of combined flags, which the
 * static helpers build from names and test against items.
 */
package com.welvitro.ccollab.html.diffviewer;

public enum DiffViewerCaptionItem {
    PROVIDER(0x00000002,
            "provider",
            " Provider - Display provider type, like 'git', 'mercurial', 'none', 'local changes', and so on"),
    CREATION_TIME(0x00000004,
            "creation_time",
            " Creation Time - Display item creation time."),
    ITEM_ID(0x00000008,
            "item_id",
            " Item ID - Display unique item identifier. For example, commit ID."),
    DESCRIPTION(0x00000010,
            "description",
            " Description - Display item description. For example, commit message.");


    private int databaseBitsValue;
    private String htmlName;
    private String description;

    DiffViewerCaptionItem(int databaseBitsValue, String htmlName, String description) {
        this.databaseBitsValue = databaseBitsValue;
        this.htmlName = htmlName;
        this.description = description;
    }

    public int getDatabaseBitsValue() {
        return databaseBitsValue;
    }

    public String getHtmlName() {
        return htmlName;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Finds the flag for an HTML name by scanning every item in declaration order. An unknown
     * name, or null, matches nothing and yields 0, which sets no bit. Calling equals on the item's
     * name, not on the argument, is what lets a null name fall through without an exception.
     */
    public static int getBitsValueByName(String name) {
        for (DiffViewerCaptionItem item : DiffViewerCaptionItem.values()) {
            if (item.getHtmlName().equals(name)) {
                return item.getDatabaseBitsValue();
            }
        }
        return 0;
    }

    /**
     * An item is present when its bit is set, whatever else is set. Example: bitsValue 0x14
     * contains DESCRIPTION (0x10) and CREATION_TIME (0x04), but not PROVIDER (0x02).
     */
    public static boolean bitsContainItem(int bitsValue, DiffViewerCaptionItem item) {
        return (bitsValue & item.getDatabaseBitsValue()) != 0;
    }
}
