// Stand-in for the word-processing library's com.aspose.words.Document (not served by any registry).
// No served package converts Word documents to PDF, so every document is refused on opening.
package com.aspose.words;

public class Document {
    public Document(String fileName) throws Exception {
        throw new Exception("Converting Word documents is not available in this build: " + fileName);
    }

    public NodeCollection getChildNodes(int nodeType, boolean isDeep) {
        return new NodeCollection();
    }

    public void save(String fileName, PdfSaveOptions saveOptions) throws Exception {
        throw new Exception("Converting Word documents is not available in this build: " + fileName);
    }
}
