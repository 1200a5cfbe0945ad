/*
 * Translates a position in a unified diff patch, counted as a zero-based index of the patch's
 * lines, into a line number on the new side of the changed file. The constructor walks the patch
 * once, keeping a current new-file line that hunk headers reset and that context and added lines
 * advance. It stores one entry per patch line, and getLineNumberForPosition looks that entry up.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.util.Strings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GithubFileDiff {
    /**
     * Captures the new-file start from a hunk header such as "@@ -3,4 +10". The old side may
     * omit its ",count" part, as in "@@ -3 +10".
     */
    private static final Pattern SKIP_LINES_PATTERN = Pattern.compile("@@ \\-\\d+(?:,\\d+)? \\+(\\d+)");

    private static class DiffLine {
        int lineNumber;
        DiffLine(int lineNumber) {
            this.lineNumber = lineNumber;
        }
    }

    private DiffLine[] diffLines;

    // Maps each line position in the patch to a line number in the changed file
    public GithubFileDiff(String patch){
        String[] patchLines = Strings.breakIntoLines(patch);
        diffLines = new DiffLine[patchLines.length];
        // For the patch lines "@@ -3,2 +10,2 @@", " ctx", "-old", "+new", positions 0 to 3 map to
        // 10, 10, 11 and 11. The header sets 10 without advancing, the context line takes 10 and
        // advances to 11, and the replaced pair shares 11.
        int currentLineNumber = 1;
        for (int i = 0; i < patchLines.length; i++) {
            String lineString = patchLines[i];
            Matcher m = SKIP_LINES_PATTERN.matcher(lineString);
            // A removal followed by an addition takes the current line and advances the counter
            // once, for its partner to reuse. A removal with no "+" after it maps to the line
            // before it, currentLineNumber - 1.
            if(lineString.startsWith("-"))
                if(patchLines.length > i +1 && patchLines[i + 1].startsWith("+")) {
                    diffLines[i] = new DiffLine(currentLineNumber);
                    currentLineNumber++;
                }
                else
                    diffLines[i] = new DiffLine(currentLineNumber - 1);
            else if(lineString.startsWith("+"))
                if(i - 1 >= 0 && patchLines[i - 1].startsWith("-"))
                    diffLines[i] = new DiffLine(currentLineNumber - 1);
                else {
                    // A pure addition, not directly after a removal, takes a new file line of its
                    // own.
                    diffLines[i] = new DiffLine(currentLineNumber);
                    currentLineNumber++;
                }
            else if (m.find()) {
                // hunk header: restart numbering at the new-file start line
                currentLineNumber = Integer.parseInt(m.group(1));
                // A new-file start of 0, as in "@@ -1,3 +0,0 @@", abandons line tracking. Every
                // position is then mapped to its own index (0, 1, 2 and so on) and the walk stops.
                if(currentLineNumber==0){
                    for(int j =0; j < patchLines.length;j++)
                        diffLines[j] = new DiffLine(j);
                    return;
                }
                diffLines[i] = new DiffLine(currentLineNumber);
            }
            else {
                // Context lines, and any line matching none of the cases above, exist on the new
                // side, so each takes the current line and advances it.
                diffLines[i] = new DiffLine(currentLineNumber);
                currentLineNumber++;
            }
        }
    }

    public int getLineNumberForPosition(int position) throws RemoteSystemIntegrationException {
        try {
            // Every index receives an entry during construction, so a valid position never finds
            // null. Any index outside the patch, including a negative one, raises
            // RemoteSystemIntegrationException.
            return diffLines[position].lineNumber;
        } catch (ArrayIndexOutOfBoundsException e){
            throw new RemoteSystemIntegrationException("Couldn't get line number for defined position");
        }
    }
}
