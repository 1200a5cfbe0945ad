// Stand-in for the word-processing library's com.aspose.words.IWarningCallback (not served by any registry).
package com.aspose.words;

public interface IWarningCallback {
    void warning(WarningInfo info);
}
