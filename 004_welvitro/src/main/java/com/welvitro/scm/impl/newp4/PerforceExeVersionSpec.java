/*
 * Parses the version line printed by the p4 executable into product, platform, release, build and
 * the text in the trailing parentheses. It also decides from the release number whether shelvesets
 * are supported.
 */
package com.welvitro.scm.impl.newp4;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.util.DeepObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility to parse and contain Perforce command-line client 
 * version specification string.
 * 
 */
public class PerforceExeVersionSpec extends DeepObject {

    // PRODUCT/PLATFORM/RELEASE/BUILD (DATE)
    private static final Pattern SPEC_PATTERN = Pattern
            .compile("(.+)/(.+)/(.+)/(.+) \\((.+)\\)");

    private static final Pattern VERSION_NUMBER_PATTERN = Pattern
            .compile("\\d+\\.\\d+");

    // Minimum release treated as supporting shelvesets
    public static final double SHELVESETS_SUPPORT_VERSION = 2009.2;

    public String product;

    public String platform;

    public String release;

    public String build;

    public String dateStamp;

    public String rawSpec;

    /**
     * find is used rather than a full match, so surrounding text is tolerated and rawSpec keeps
     * only the matched part. Input beginning with "P4V" gets a hint that the GUI client was
     * configured instead of the command-line one.
     */
    public static PerforceExeVersionSpec parse(String raw) throws ScmCommunicationException {
        Matcher m = SPEC_PATTERN.matcher(raw);

        if (!m.find()) {
            String message = "Could not parse version spec: " + raw;
            if (raw.startsWith("P4V")) {
                message += ". Check that the p4 executable path points to your command line executable instead of p4v.";
            }

            throw new ScmCommunicationException(message);
        }

        PerforceExeVersionSpec vspec = new PerforceExeVersionSpec();
        vspec.product = m.group(1);
        vspec.platform = m.group(2);
        vspec.release = m.group(3);
        vspec.build = m.group(4);
        vspec.dateStamp = m.group(5);
        vspec.rawSpec = m.group();
        return vspec;
    }

    public boolean supportsShelvesets() {
        double version = 0;
        // Only the first digits-dot-digits run counts. For example, "2010.1/..." gives 2010.1,
        // which is at least 2009.2 and so true, while "2009.1" gives false. A release with no such
        // run stays 0 and is false.
        Matcher m = VERSION_NUMBER_PATTERN.matcher(release);
        if (m.find()) {
            version = Double.valueOf(m.group());
        }
        return version >= SHELVESETS_SUPPORT_VERSION;
    }

}
