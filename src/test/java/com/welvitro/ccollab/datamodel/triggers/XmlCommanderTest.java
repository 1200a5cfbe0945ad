package com.welvitro.ccollab.datamodel.triggers;

import org.junit.Test;

/**
 * The XML commands a command-line trigger prints on stdout, applied by XmlCommander.
 */
public class XmlCommanderTest {

    @Test
    public void processesDocumentWithWhitespaceBetweenElements() throws Exception {
        // no action elements, so no engine is needed
        new XmlCommander(null).process("<actions>\n</actions>\n");
    }
}
