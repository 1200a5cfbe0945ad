// Stand-in for the word-processing library's com.aspose.words.License (not served by any registry).
package com.aspose.words;

import java.io.InputStream;

public class License {
    public void setLicense(InputStream stream) throws Exception {
        if (stream == null) {
            throw new Exception("No license given.");
        }
    }
}
