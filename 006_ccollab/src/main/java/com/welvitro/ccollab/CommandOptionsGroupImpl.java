/*
 * Builds an option group for command help whose usage text writes out every member option in list
 * order, joined by the given separator. Its help lines include the group name and the indented
 * member options only when the matching display settings are present.
 */
package com.welvitro.ccollab;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.cli2.DisplaySetting;
import org.apache.commons.cli2.HelpLine;
import org.apache.commons.cli2.Option;
import org.apache.commons.cli2.option.GroupImpl;
import org.apache.commons.cli2.option.HelpLineImpl;

/**
 * Command options group that does not collapse options to [OPTIONS]
 */
public class CommandOptionsGroupImpl extends GroupImpl {
    private final List<Option> allOptions;

    CommandOptionsGroupImpl(List<Option> allOptions) {
        // The parent gets its own copy of the list, with the name "command-options", no
        // description, a minimum of 0 and a maximum of Integer.MAX_VALUE.
        super(Lists.newArrayList(allOptions), "command-options", null, 0, Integer.MAX_VALUE, true);
        this.allOptions = allOptions;
    }

    public void appendUsage(final StringBuffer buffer,
                            final Set helpSettings,
                            final Comparator comp,
                            String separator) {

        // The options receive a copy of the settings, so any change an option makes cannot reach
        // the caller's set; that one copy is shared by all options in turn.
        Set helpSettingsCopy = Sets.newHashSet(helpSettings);
        for(Iterator itr = allOptions.iterator(); itr.hasNext(); ) {
            ((Option) itr.next()).appendUsage(buffer, helpSettingsCopy, comp);
            if(itr.hasNext()) {
                    buffer.append(separator);
            }
        }
    }

    public List helpLines(int depth, Set helpSettings, Comparator comp) {
        // Capacity allows one line per option plus the optional group-name line; member options
        // are listed one depth deeper than the group.
        List<HelpLine> helpLines = Lists.newArrayListWithCapacity(allOptions.size() + 1);

        if(helpSettings.contains(DisplaySetting.DISPLAY_GROUP_NAME)) {
            helpLines.add(new HelpLineImpl(this, depth));
        }

        if(helpSettings.contains(DisplaySetting.DISPLAY_GROUP_EXPANDED)) {
            for(Option option : allOptions) {
                helpLines.addAll(option.helpLines(depth + 1, helpSettings, comp));
            }
        }

        return helpLines;
    }

}
