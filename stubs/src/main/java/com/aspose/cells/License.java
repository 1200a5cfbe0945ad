// Stand-in for the spreadsheet library's com.aspose.cells.License (not served by any registry).
package com.aspose.cells;

import java.io.InputStream;

public class License {
    public void setLicense(InputStream stream) throws Exception {
        if (stream == null) {
            throw new Exception("No license given.");
        }
    }
}
