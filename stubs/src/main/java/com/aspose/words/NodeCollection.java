// Stand-in for the word-processing library's com.aspose.words.NodeCollection (not served by any registry).
package com.aspose.words;

public class NodeCollection {
    public void clear() {
    }
}
