/*
 * Scans raw git diff text for a submodule pointer change and records it as a
 * BitbucketSubmoduleChange.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BitbucketSaasDiff
{
    /**
     * Matches a diff block for one path with an index line, skips the next three lines, then
     * expects removed and added 'Subproject commit' lines with 40-hex ids; the groups give the
     * path, the mode, the old id and the new id.
     */
    private static final Pattern DIFF_PATTERN = Pattern.compile(
            "diff --git a/(\\S+) b/\\S+\\nindex [A-Fa-f0-9]{7}..[A-Fa-f0-9]{7} (\\d{6})\\n.*\\n.*\\n.*\\n-Subproject commit ([A-Fa-f0-9]{40})\\n\\+Subproject commit ([A-Fa-f0-9]{40})");
    private List<BitbucketSubmoduleChange> submoduleChanges;

    public BitbucketSaasDiff(String diff)
    {
        submoduleChanges = new ArrayList<BitbucketSubmoduleChange>();

        Matcher matcher = DIFF_PATTERN.matcher(diff);
        // Only the first match is recorded, so the list holds zero or one change.
        if (matcher.find())
        {
            submoduleChanges.add(
                    new BitbucketSubmoduleChange(matcher.group(1), matcher.group(3), matcher.group(4)));
        }
    }

    public List<BitbucketSubmoduleChange> getSubmoduleChanges()
    {
        return submoduleChanges;
    }
}
