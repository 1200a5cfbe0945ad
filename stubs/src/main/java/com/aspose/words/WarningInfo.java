// Stand-in for the word-processing library's com.aspose.words.WarningInfo (not served by any registry).
package com.aspose.words;

public abstract class WarningInfo {
    public abstract int getWarningType();

    public abstract int getSource();

    public abstract String getDescription();
}
