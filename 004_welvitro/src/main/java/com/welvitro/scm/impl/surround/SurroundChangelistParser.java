/*
 * Turns the line-by-line output of a changelist command into SurroundChangelist objects.
 * parseChangelists first sorts lines into a changelist section and a file section, using the "CL
 * ID" and "File" header lines and dash divider lines. It then calls parseChangelist repeatedly.
 * Each call consumes lines through the shared changelistLine cursor until one line yields a date.
 * File-section lines are attached as paths only when exactly one changelist was found. The
 * sections and the cursor are instance state that parseChangelists resets, so calls on one
 * instance share them.
 */
package com.welvitro.scm.impl.surround;

import com.welvitro.scm.ScmUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.Validate;

public class SurroundChangelistParser {
    private static final int OFFSET_AFTER_CHANGELIST_ID = 1;
    private static final int OFFSET_BEFORE_CHANGELIST_DATE = 2;
    /**
     * Matches an id of digits followed by the rest of the text, so "42 Fix build" gives id "42"
     * and text "Fix build".
     */
    private static final Pattern PATTERN_CHANGELIST_ID = Pattern.compile("\\s*(\\d+)\\s(.*)");
    /**
     * Takes the word before " - ", so "jdoe - Fix build" gives "jdoe".
     */
    private static final Pattern PATTERN_CHANGELIST_USERNAME = Pattern.compile("(\\w+) - .*");

    private final SurroundClientConfiguration clientConfig;
    private final String[] output;
    private List<String> changelistSection;
    /**
     * Index of the next unread line in changelistSection, advanced across successive
     * parseChangelist calls.
     */
    private int changelistLine;
    private List<String> fileSection;

    public SurroundChangelistParser(SurroundClientConfiguration clientConfig,
                                    String[] output) {
        this.clientConfig = clientConfig;
        this.output = output;
    }

    public List<SurroundChangelist> parseChangelists() {
        // Clears the state of any earlier run so that repeated calls start from the first output
        // line.
        changelistSection = null;
        changelistLine = 0;
        fileSection = null;

        List<SurroundChangelist> changelists = new ArrayList<SurroundChangelist>();
        boolean foundChangelistHeader = false;
        boolean foundFileHeader = false;

        for (String line : output) {
            if (StringUtils.isBlank(line)) {
                continue; // skip empty lines
            }

            // A divider seen after the file header starts a fresh file section. Otherwise the
            // changelist header must already have been seen, and a fresh changelist section
            // replaces any lines gathered so far.
            if (isDivider(line)) {
                if (foundFileHeader) { // queue file section
                    fileSection = new ArrayList<String>();
                } else {
                    if (!foundChangelistHeader) {
                        throw new IllegalArgumentException("Unable to parse changelist output");
                    }
                    changelistSection = new ArrayList<String>();
                }
            } else if (!foundChangelistHeader && isChangelistHeader(line)) {
                foundChangelistHeader = true;
            } else if (!foundFileHeader && isFileHeader(line)) {
                foundFileHeader = true;
            } else {
                // add lines to appropriate section
                if (fileSection != null) {
                    fileSection.add(line);
                } else if (changelistSection != null) {
                    changelistSection.add(line);
                } else {
                    ScmUtils.getLog().debug("Ignoring changelist output: " + line);
                }
            }
        }

        // parse changelists
        SurroundChangelist changelist;
        // parseChangelist returns null when the cursor reaches the end of the section.
        while ((changelist = parseChangelist()) != null) {
            changelists.add(changelist);
        }

        Validate.isTrue(changelists.size() > 0, "No changelists found");

        // parse changelist paths (if any)
        if (fileSection != null) {
            // A file section cannot be attributed when several changelists were parsed, so
            // Validate throws IllegalArgumentException in that case.
            Validate.isTrue(changelists.size() == 1, "Expecting exactly one changelist in output");
            changelist = changelists.get(0);
            for (String line : fileSection) {
                SurroundChangelistPath path = SurroundChangelistPath.parse(line);
                if (path != null) {
                    changelist.addPath(path);
                } else {
                    ScmUtils.getLog().debug("Ignoring changelist output: " + line);
                }
            }
        }

        return changelists;
    }

    /*package*/ SurroundChangelist parseChangelist(String line) {
        // Makes the single line the whole section and parses it with the current cursor.
        changelistSection = new ArrayList<String>();
        changelistSection.add(line);
        return parseChangelist();
    }

    private SurroundChangelist parseChangelist() {
        // Reached when no changelist divider appeared in the output.
        if (changelistSection == null) {
            throw new IllegalArgumentException("Unable to parse changelist output");
        }

        if (changelistLine >= changelistSection.size()) {
            return null; // end of section
        }

        // parse changelist header
        SurroundLineParser parser = null;
        Date date = null;
        List<String> lines = new ArrayList<String>();
        // Lines before the one carrying a date belong to a multi-line description, so they are
        // cached for later.
        while (changelistLine < changelistSection.size()) {
            String line = changelistSection.get(changelistLine++);

            lines.add(line); // cache line
            parser = new SurroundLineParser(line);
            date = parser.parseDate();

            if (date != null) {
                break; // date found
            }
        }

        // bail out if header not found
        Validate.notNull(date, "Error parsing changelist date");

        String id;
        String description;
        String username = null;

        if (lines.size() == 1) {
            // For a single line, the id, description and author all come from the text before the
            // date. For example, "12 jdoe - Fix build" gives id 12, description "jdoe - Fix build"
            // and author "jdoe".
            Matcher m = PATTERN_CHANGELIST_ID.matcher(parser.getPrefix().trim());
            Validate.isTrue(m.matches(), "Changelist id not found");
            id = m.group(1);
            description = m.group(2);

            m = PATTERN_CHANGELIST_USERNAME.matcher(description);
            if (m.matches()) {
                username = m.group(1);
            }
        } else {
            // The first line supplies the id and the start of the description. Middle lines are
            // joined with the line separator, and the prefix of the date line is appended last.
            Matcher m = PATTERN_CHANGELIST_ID.matcher(lines.get(0));
            Validate.isTrue(m.matches(), "Changelist id not found");
            id = m.group(1);
            StringBuilder sb = new StringBuilder(m.group(2));

            for (int i = 1; i < lines.size() - 1; i++) {
                sb.append(SystemUtils.LINE_SEPARATOR).append(lines.get(i));
            }
            sb.append(parser.getPrefix().trim());
            description = sb.toString();
            // The author comes from the first line's text only.
            m = PATTERN_CHANGELIST_USERNAME.matcher(m.group(2));
            if (m.matches()) {
                username = m.group(1);
            }
        }

        SurroundChangelist changelist = new SurroundChangelist(clientConfig, id,
                description, date);
        if (StringUtils.isNotEmpty(username)) {
            changelist.setAuthor(username);
        }

        return changelist;
    }

    private static boolean isDivider(String line) {
        // Matches lines made only of dashes and spaces that begin with a dash, such as "----
        // ----".
        return line.startsWith("-") && StringUtils.containsOnly(line, "- ");
    }

    private static boolean isChangelistHeader(String line) {
        return line.startsWith("CL ID");
    }

    private static boolean isFileHeader(String line) {
        return line.startsWith("File");
    }
}
