// Stand-in for the word-processing library's com.aspose.words.WarningSource constants (not served by any registry).
package com.aspose.words;

public final class WarningSource {
    private WarningSource() {
    }
}
