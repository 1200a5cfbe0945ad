// Stand-in for the word-processing library's com.aspose.words.WarningType constants (not served by any registry).
package com.aspose.words;

public final class WarningType {
    private WarningType() {
    }
}
