/*
 * A drop-down of groups rendered as an indented tree from a child-to-parent map. The two allow
 * flags decide whether reporting-only and inactive groups are selectable, and the same rule is
 * used when counting selectable items and when printing each option. printItems gets a sorted
 * forest keyed by parent from GroupDescription.toTree, with the roots under the null key.
 * printGroup then recurses through it, adding one indent level per generation.
 */
package com.welvitro.html.form;

import com.google.common.collect.Sets;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.owasp.esapi.ESAPI;

public class InputGroupDescription extends InputSelect<GroupDescription>
{
    /**
     * When false, a reporting-only group is printed disabled or greyed instead of as a normal
     * option.
     */
    final boolean allowSelectReportingOnly;
    /**
     * Plays the same role for groups that are not active.
     */
    final boolean allowSelectDisabled;

    // each group mapped to its related parent groups
    private final Map< GroupDescription, Set< GroupDescription >> groups = new HashMap<>();

    /** Use the factory forGroups */
    protected InputGroupDescription( Map< GroupDescription, Set< GroupDescription >> groups,
                                     boolean allowSelectReportingOnly,
                                     boolean allowSelectDisabled )
    {
        this.allowSelectReportingOnly = allowSelectReportingOnly;
        this.allowSelectDisabled = allowSelectDisabled;
        // The entries are copied into this instance's own map, so adding or removing keys in the
        // caller's map later has no effect here. The parent sets themselves are still shared.
        this.groups.putAll( groups );
    }

    /**
     * Creates and populates an input with the groups that are keys of the given map.
     * The Map should represent a child to parent group mapping.
     */
    public static InputGroupDescription forGroups( Map< GroupDescription, Set< GroupDescription >> groups,
                                                   boolean allowSelectReportingOnly,
                                                   boolean allowSelectDisabled )
    {
        InputGroupDescription igd = new InputGroupDescription( groups, allowSelectReportingOnly, allowSelectDisabled );
        // Every key becomes an item, including groups that will not be selectable.
        igd.addItems( groups.keySet() );
        return igd;
    }

    public static InputGroupDescription forAllGroups( Engine engine )
    {
        HashSet< GroupDescription > allGroups = Sets.newHashSet( engine.groupsFind() );
        // Both flags are true here, so every group is selectable.
        return forGroups( engine.groupsRelateParents( allGroups ), true, true );
    }

    public int getNumSelectableItems()
    {
        int selectable;
        // With both flags set every group counts and the per-group loop is skipped. Otherwise a
        // group counts only if it passes each restriction; with allowSelectReportingOnly false, a
        // reporting-only group is excluded even when it is active.
        if ( allowSelectReportingOnly && allowSelectDisabled )
        {
            selectable = groups.keySet().size();
        }
        else
        {
            selectable = 0;
            for ( GroupDescription group : groups.keySet() )
            {
                if ( ( allowSelectReportingOnly || !group.isReportingOnly() )
                    && ( allowSelectDisabled || group.isActive() ) )
                {
                    selectable++;
                }
            }
        }
        return selectable;
    }

    @Override
    protected String getSelectStyle( HtmlWriter out )
    {
        if ( out.getBrowser().supportsSelectOptionDisabled() )
        {
            return null;
        }
        return "font-weight: bold;";
    }

    @Override
    protected void printItems( HtmlWriter out, GroupDescription selected ) throws IOException
    {
        final Map< GroupDescription, Set< GroupDescription >> groupSortedForest = GroupDescription.toTree( groups,
                allowSelectReportingOnly, allowSelectDisabled, selected );
        // The roots of the forest are stored under the null key.
        for ( GroupDescription group : groupSortedForest.get( null ) )
        {
            printGroup( out, selected, group, 0, groupSortedForest );
        }
    }

    private void printGroup( HtmlWriter out, GroupDescription selected, GroupDescription group, int indent, Map< GroupDescription, Set< GroupDescription > > groupForest )
        throws IOException
    {
        // Uses the same selectable rule as getNumSelectableItems.
        boolean printEnabled = ( allowSelectReportingOnly || !group.isReportingOnly() )
            && ( allowSelectDisabled || group.isActive() );
        boolean browserSupportsDisabled = out.getBrowser().supportsSelectOptionDisabled();
        // Only an unselectable group on a browser without disabled options ends up as an empty
        // optgroup, which cannot be chosen.
        boolean printOptionTag = printEnabled || browserSupportsDisabled;
        // always print the selected value as an option, even if disabled
        printOptionTag = printOptionTag || group.equals( selected );

        if ( printOptionTag )
        {
            out.print( "<option value=\"" + ESAPI.encoder().encodeForHTML( group.getValue() ) + "\"" );
            if ( !printEnabled )
            {
                // The greyed-style branch is reached only for the selected group on browsers
                // without disabled-option support.
                if ( browserSupportsDisabled )
                    out.print( " disabled='disabled'" );
                else
                    out.print( "style='color: gray;'" );
            }
            if ( group.equals( selected ) )
                out.print( " selected" );
            out.print( ">" );
        }
        else
        {
            // browsers without disabled options get a greyed, unselectable option group instead
            out.print( "<optgroup style='color: gray;'" );
            out.print( " label=\"" );
        }

        /*
         * Print the display name, indented with &nbsp; per tree level.
         */
        for ( int i = 0; i < indent * 4; ++i )
        {
            // Prints four non-breaking spaces per level, so a child at depth 2 gets eight.
            out.print( "&nbsp;" );
        }
        out.print( ESAPI.encoder().encodeForHTML( getDisplayName( group ) ) );

        if ( haveHorizontalPadding() )
            out.print( "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" );

        if ( printOptionTag )
        {
            out.println( "</option>" );
        }
        else
        {
            // Closes the label attribute opened above, which holds the display name.
            out.println( "\"></optgroup>" );
        }

        // Leaf groups have no key in the forest.
        if ( groupForest.containsKey( group ) )
        {
            for ( GroupDescription child : groupForest.get( group ) )
            {
                printGroup( out, selected, child, indent + 1, groupForest );
            }
        }
    }

}
