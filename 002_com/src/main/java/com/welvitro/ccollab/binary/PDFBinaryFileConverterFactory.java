/*
 * Accepts non-printed versions whose path ends in pdf in any letter case, and uses the given file
 * directly as the PDF to read, with no conversion step and no temporary file.
 */
package com.welvitro.ccollab.binary;

import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.FileSource;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

/**
 * PDFBox and JPDFImages
 */
public class PDFBinaryFileConverterFactory implements IBinaryFileConverterFactory {
    public boolean apply(Version input) {
        return !input.getFileSource().equals(FileSource.PRINTED)
            && "pdf".equalsIgnoreCase(FilenameUtils.getExtension(input.getFilePath()));
    }

    public IBinaryFileConverter createConverter(final File input) {
        return new PDFBinaryFileConverter() {
            @Override
            protected File getPDFFile() throws BinaryFileConversionException {
                // The input file is used as it is, and close does not delete it.
                return input;
            }
        };
    }

    public String getConverterName() {
        return "PDFBox and JPDFImages";
    }

    public boolean isScalable() {
        return true;
    }
}
