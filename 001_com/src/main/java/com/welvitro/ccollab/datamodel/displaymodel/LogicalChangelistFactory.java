package com.welvitro.ccollab.datamodel.displaymodel;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChange;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummaryChange;
import com.welvitro.util.SmartBearUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Groups changelists by a ScmConsolidationMethod and merges each group's authors, descriptions,
 * latest date and change ids into one LogicalChangelist.
 */
public class LogicalChangelistFactory {

    public LinkedHashSet<LogicalChangelist> createLogicalChangelists(final ScmConsolidationMethod method,
            List<Changelist> changelists) {

        // Some branches sort the given list in place. The groups below are built from the ordered
        // list, so the resulting set keeps oldest-first order.
        changelists = getOrderedChangelists(changelists);

        final LinkedHashSet<LogicalChangelist> result = new LinkedHashSet<LogicalChangelist>(30);
        ChangelistGroupsFactory groups = new ChangelistGroupsFactory(changelists);
        // The groups are ArrayLists that keep growing after they enter the set, so their hash
        // codes change. The set is therefore only iterated, never queried with contains or remove.
        final LinkedHashSet<ArrayList<Changelist>> changelistGroups = method
                .accept(groups);
        for (ArrayList<Changelist> group : changelistGroups) {
            // Every method except CONSOLIDATE_NONE yields consolidated changelists.
            result.add(createLogicalChangelist(method != ScmConsolidationMethod.CONSOLIDATE_NONE, group));
        }
        return result;
    }

    /* visitor grouping the changelists according to the consolidation method
     */
    static class ChangelistGroupsFactory implements
            ScmConsolidationMethod.IScmConsolidationMethodVisitor<LinkedHashSet<ArrayList<Changelist>>> {

        private final List<Changelist> changelists;
        
        ChangelistGroupsFactory(List<Changelist> changelists) {
            this.changelists = changelists;
        }

        @Override
        public LinkedHashSet<ArrayList<Changelist>> visitAll() {
            // Consolidates all changelists with the same SCM
            LinkedHashSet<ArrayList<Changelist>> changelistGroups = new LinkedHashSet<ArrayList<Changelist>>(30);
            // A group is matched through its first element, and c joins the first matching group.
            // Groups therefore appear in the order each SCM first occurs.
            changelistLoop: for (Changelist c : changelists) {
                for (ArrayList<Changelist> group : changelistGroups) {
                    if (isSameScmOrScmConfig(group.get(0), c)) { // group has same scm as c: merge
                        group.add(c);
                        continue changelistLoop;
                    }
                }
                // There was no Scm or ScmConfig in changelistGroups matching c: make a new group
                ArrayList<Changelist> group = new ArrayList<Changelist>(30);
                group.add(c);
                changelistGroups.add(group);
            }

            return changelistGroups;
        }

        @Override
        public LinkedHashSet<ArrayList<Changelist>> visitNonAtomic() {
            // Consolidate changelists with the same SCM unless they are marked as "atomic"
            LinkedHashSet<ArrayList<Changelist>> changelistGroups = new LinkedHashSet<ArrayList<Changelist>>(30);
            changelistLoop: for (Changelist c : changelists) {
                for (ArrayList<Changelist> group : changelistGroups) {
                    // An atomic changelist never joins a group and never receives others, so it
                    // always stays alone.
                    if (isSameScmOrScmConfig(group.get(0), c) && !group.get(0).isAtomic() && !c.isAtomic()) {
                        group.add(c);
                        continue changelistLoop;
                    }
                }
                // There was no Scm matching c: make a new group
                ArrayList<Changelist> group = new ArrayList<Changelist>(30);
                group.add(c);
                changelistGroups.add(group);
            }

            return changelistGroups;
        }

        @Override
        public LinkedHashSet<ArrayList<Changelist>> visitNone() {
            // Make one group per changelist, each also holding the earlier changelists with the same SCM.
            // WARNING QUADRATIC COMPLEXITY: NOTE THE TWO (NESTED) FOR LOOPS OVER THE GROUPS!!!!!

            ArrayList<ArrayList<Changelist>> changelistGroups = new ArrayList<ArrayList<Changelist>>(30);
            // Walking newest first, each group made for a later changelist picks up every earlier
            // one with the same SCM. For A1, B1, A2 (A and B being two SCMs) this builds [A2, A1],
            // [B1], [A1] and returns [A1], [B1], [A2, A1].
            for (Changelist c : Lists.reverse(changelists)) { // iterate from last to first
                for (ArrayList<Changelist> group : changelistGroups) {
                    if (isSameScmOrScmConfig(group.get(0), c)) { // group has same scm as c: merge
                        group.add(c);
                    }
                    // no else: we want to allow more than one group with the same Scm
                }
                // Always make a new group for c
                ArrayList<Changelist> group = new ArrayList<Changelist>(30);
                group.add(c);
                changelistGroups.add(group);
            }

            // reverse order to get oldest changelist group first.
            return new LinkedHashSet<ArrayList<Changelist>>(Lists.reverse(changelistGroups));
        }

        /**
         * Changelists match if their Scms are equal, or if both Scms have a non-null ScmConfig and
         * those configs are equal. Both getScm() results must be non-null.
         */
        private static boolean isSameScmOrScmConfig(final Changelist c1, final Changelist c2) {
            Scm scm1 = c1.getScm();
            Scm scm2 = c2.getScm();
            if (scm1.equals(scm2)) { return true; }
            ScmConfig config1 = scm1.getScmConfig();
            ScmConfig config2 = scm2.getScmConfig();
            if ((config1 != null) && (config2 != null)) {
                return config1.equals(config2);
            }
            return false;
        }
    }

    public LogicalChangelist createLogicalChangelist(boolean consolidated, List<Changelist> group) {
        // An empty or null group is rejected before get(0) is reached.
        if (SmartBearUtils.isEmpty(group)) { throw new IllegalArgumentException("Must have at least one changelist"); }
        // Taken before reordering. In CONSOLIDATE_NONE groups this is the changelist the group was
        // built for.
        Scm scm = group.get(0).getScm();

        group = getOrderedChangelists(group);

        LogicalChangelist result = new LogicalChangelist(scm, group, consolidated);
        String description = null;
        IReviewSummaryChange change = null;
        for (Changelist changelist : group) {
            result.addAuthor(changelist.getAuthor());
            if (consolidated) {
                result.addDescription(changelist.getComment());
                result.addReviewSummaryChangelist(new DMReviewSummaryChange(
                        changelist.getId(),
                        changelist.getAuthor(),
                        changelist.getScmIdentifier(),
                        changelist.getDate(),
                        changelist.getComment(),
                        changelist.getStatus(),
                        changelist.isCommonChangelist()));
            } else {
                // Overwritten on every pass, so an unconsolidated changelist gets only the last
                // ordered changelist's description and summary change, added after the loop.
                // Authors and the latest date still come from the whole group.
                description = changelist.getComment();
                change = new DMReviewSummaryChange(changelist.getId(),
                        changelist.getAuthor(),
                        changelist.getScmIdentifier(),
                        changelist.getDate(),
                        changelist.getComment(),
                        changelist.getStatus(),
                        changelist.isCommonChangelist());
            }
            result.setDateIfLater(changelist.getDate());
        }
        setChangeId(consolidated, group, result);

        if (description != null) {
            result.addDescription(description);
        }
        if (change != null) {
            result.addReviewSummaryChangelist(change);
        }
        return result;
    }

    /**
     * Fix order of changelists based on the SCM log information
     * in case the provided changelists were not correctly ordered.
     * @param changelists the changelists to order.
     * @return the changelists correctly ordered.
     */
    public List<Changelist> getOrderedChangelists(List<Changelist> changelists) {

        // An empty list is returned unchanged.
        if (changelists.isEmpty()) { return changelists; }

        // The ordering strategy is chosen from the first changelist alone.
        Changelist firstChangelist = (Changelist) SmartBearUtils.getFirstObject(changelists);
        boolean isCreatedByPR = firstChangelist.isCreatedByPR();
        List<String> changelistLog = ListUtils.emptyIfNull(firstChangelist.getChangelistLog());

        if (firstChangelist.isNoneScm()) {

            // we cannot reorder based on the changelist log, just use the date
            return getDefaultOrderedChangelists(changelists);

        } else if (isCreatedByPR) {

            // reorder based on changelist id
            Collections.sort(changelists, Changelist.BY_ID);
            return changelists;

        } else if (changelistLog.isEmpty()) {

            // we do not have the changelist log available, so we cannot reorder based on it. Use the date ordering
            return getDefaultOrderedChangelists(changelists);
        }

        // Changelists that share an SCM identifier collapse into one map entry. The size check
        // below then fails and the date order is used.
        Map<String, Changelist> scmIdentifierToChangelist = new HashMap<String, Changelist>();
        for (Changelist changelist : changelists) {
            scmIdentifierToChangelist.put(changelist.getScmIdentifier(), changelist);
        }
        changelistLog.retainAll(scmIdentifierToChangelist.keySet());
        // Example: changelists c1, c2, c3 with the newest-first log "c3, x, c2, c1" retain "c3,
        // c2, c1". The size 3 matches, and the list is reversed to c1, c2, c3. An identifier
        // listed twice in the log breaks the size match.
        if (changelistLog.size() == changelists.size()) {
            // we have all changelist logs of the changelists. Reorder based on them. Note that changelistLog
            // is in reverse order! so we have to revert.
            List<Changelist> orderedChangelists = new ArrayList<Changelist>();
            for (String scmIdentifier : changelistLog) {
                orderedChangelists.add(scmIdentifierToChangelist.get(scmIdentifier));
            }
            Collections.reverse(orderedChangelists);
            return orderedChangelists;
        }

        // the provided changelists and the changelist log do not match, so fall back to the date ordering
        return getDefaultOrderedChangelists(changelists);
    }

    private List<Changelist> getDefaultOrderedChangelists(List<Changelist> changelists) {
        // Sorts the caller's list in place and returns that same list.
        Collections.sort(changelists, Changelist.BY_DATE);
        return changelists;
    }

    private void setChangeId(boolean consolidated, List<Changelist> group, LogicalChangelist result) {
        // Every id in the group is formatted with the first changelist's SCM system.
        Scm scm = group.get(0).getScm();
        if (consolidated) {
            for (Changelist changelist : group) {
                result.addChangeId(getChangeIdFromChangelist(changelist, scm));
            }
        } else {
            // Unconsolidated: only the last changelist in the ordered group supplies the id.
            result.addChangeId(getChangeIdFromChangelist(group.get(group.size() - 1), scm));
        }
    }

    private String getChangeIdFromChangelist(final Changelist changelist, final Scm scm) {
        String scmId = changelist.getScmIdentifier();
        if (StringUtils.isNotEmpty(scmId)) {
            scmId = scm.getScmSystem().formatChangelist(scmId);
            return scmId;
        }
        // Changelists without an identifier contribute an empty string, which consolidated groups
        // add as an entry too.
        return "";
    }

}
