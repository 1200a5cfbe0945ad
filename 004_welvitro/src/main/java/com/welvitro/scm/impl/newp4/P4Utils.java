/*
 * Turns Perforce fstat actions into commit states and finds the base (previous) revision of a file
 * for history walks. Callers choose which fstat action to consult through ActionToCheck.
 * getBaseVersion then dispatches on that action with a visitor: adds and branches follow
 * integration or resolve records, while edits and deletes take the previous revision. Moves use
 * the moved-from file, and integrates use the head or previous revision. Pending and submitted
 * changelists take different paths, and each lookup ends in conf.getVersion with a depot path and
 * revision tuple.
 */
package com.welvitro.scm.impl.newp4;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.impl.newp4.P4FileLog.Integration;
import com.welvitro.scm.impl.newp4.P4Fstat.Action;
import com.welvitro.scm.impl.newp4.P4Fstat.IP4FstatActionVisitor;
import com.welvitro.util.SmartBearUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Helpers for resolving Perforce file states and base versions.
 */
class P4Utils {
    private static final Log LOG = LogFactory.getLog(P4Utils.class);

    /**
     * action -> state mapping for known actions.
     */
    private static final Map<P4Fstat.Action, IScmCommitInfo.State> ACTION_TO_STATE = ImmutableMap
            .<P4Fstat.Action, IScmCommitInfo.State>builder()
            .put(Action.ADD, IScmCommitInfo.State.ADDING)
            .put(Action.BRANCH, IScmCommitInfo.State.BRANCHING)
            .put(Action.DELETE, IScmCommitInfo.State.DELETING)
            .put(Action.EDIT, IScmCommitInfo.State.CONTROLLED)
            .put(Action.INTEGRATE, IScmCommitInfo.State.INTEGRATING)
            .put(Action.MOVE_ADD, IScmCommitInfo.State.BRANCHING)
            .put(Action.MOVE_DELETE, IScmCommitInfo.State.DELETING)
            .build();
    /**
     * Selects which of the fstat actions (head or open) is used.
     */
    public enum ActionToCheck {
        /**
         * Uses the head action when fstat has one, otherwise the open action.
         */
        PREFER_HEAD_ACTION {
            @Override
            public Action accept(P4Fstat fstat) {
                return fstat.headAction != null ? fstat.headAction : fstat.action;
            }
        },

        /**
         * Uses the open action when the file is opened, otherwise the head action; getHistory
         * relies on this so a pending edit is judged by what is being done to it.
         */
        PREFER_OPEN_ACTION {
            @Override
            public Action accept(P4Fstat fstat) {
                return fstat.action != null ? fstat.action : fstat.headAction;
            }
        },

        /**
         * Uses only the open action, which is null for a file that is not opened; getBaseVersion
         * then returns no base.
         */
        OPEN_ACTION {
            @Override
            public Action accept(P4Fstat fstat) {
                return fstat.action;
            }
        };

        public abstract Action accept(P4Fstat fstat);
    }

    /**
     * An action absent from ACTION_TO_STATE, or null, is logged along with the whole fstat record
     * and reported as CONTROLLED, so callers always receive a state.
     */
    private static IScmCommitInfo.State getState(P4Fstat fstat, ActionToCheck actionToCheck) {
        Action action = actionToCheck.accept(fstat);
        IScmCommitInfo.State s = ACTION_TO_STATE.get(action);
        if(s == null) {
            LOG.warn("Unknown state returned from fstat: " + (action != null ? action.toString() : "") + "\nContents:\n" + fstat.toString());
            s = IScmCommitInfo.State.CONTROLLED;
        }
        return s;
    }

    /**
     * Refines a DELETING state: when the file was resolved and the change-content trigger option
     * is on, the integration fstat for the changelist is queried. If its first resolve action is
     * "delete from", the file counts as INTEGRATING. An empty resolveActions list yields null from
     * getFirst and leaves DELETING.
     */
    public static IScmCommitInfo.State getState(P4ClientConf conf, IP4Conn conn, String changeId,
            String client, P4Fstat fstat, ActionToCheck actionToCheck) throws ScmCommunicationException {
        IScmCommitInfo.State s = getState(fstat, actionToCheck);
        if(s == IScmCommitInfo.State.DELETING && fstat.resolved != null && conf.isChangeContentTrigger()) {
            P4Fstat integ = conn.fstatInteg(client, fstat.depotFile, changeId);
            String action = Iterables.getFirst(integ.resolveActions, null);
            if("delete from".equals(action)) {
                s = IScmCommitInfo.State.INTEGRATING;
            }
        }
        return s;
    }

    /**
     * Returns null when the chosen action is null or when the visitor reaches visitUnknown. The
     * whole lookup is counted as one unit of work on the monitor.
     */
    public static  P4Version getBaseVersion(final P4ClientConf conf,
        final IP4Conn conn, final String changeId,
        final String client, final P4Fstat fstat,
        final boolean isPending,
        ActionToCheck actionToCheck,
        final String versionSpec,
        IProgressMonitor monitor) throws ScmCommunicationException {
        final SubMonitor sub = SubMonitor.convert(monitor, "Loading revision history", 1);
        Action action = actionToCheck.accept(fstat);
        final SubMonitor child = sub.newChild(1);
        P4Version baseVersion = null;
        if(action != null) {
            baseVersion = action.accept(new BaseVersionResolver() {
                @Override
                protected P4Version onAdd() throws ScmCommunicationException {
                    return resolveBaseVersion(conf, conn, changeId, client, fstat, isPending, child);
                }

                @Override
                protected P4Version onChange() throws ScmCommunicationException {
                    if (isPending) {
                        // With a change-content trigger the previous revision comes from the file log
                        // instead of the have revision.
                        String previousRev;
                        if(conf.isChangeContentTrigger()) {
                            // Only the newest filelog entry is requested, and its revision is used
                            // as the base.
                            previousRev = SmartBearUtils.getFirstObject(conn.fileLog(1, fstat.depotFile)).rev;
                        } else {
                            previousRev = fstat.haveRev;
                        }
                        return conf.getVersion(Tuple.of(fstat.depotFile, P4System.INSTANCE.formatVersion(previousRev)), child);
                    } else {
                        // For a submitted change, the base is the filelog entry before the one
                        // named by versionSpec.
                        return getBaseVersion(conf, conn, fstat, versionSpec, child);
                    }
                }
                
                @Override
                protected P4Version onMove() throws ScmCommunicationException {
                    if (isPending) {
                        // A pending move is based on the file it was moved from, at the revision
                        // it was moved from.
                        return conf.getVersion(Tuple.of(fstat.movedFile, P4System.INSTANCE.formatVersion(fstat.movedRev)), child);
                    } else {
                        // Passing false makes resolveBaseVersion read the filelog at the
                        // changelist, even though the flag would be irrelevant for the pending
                        // case.
                        return resolveBaseVersion(conf, conn, changeId, client, fstat, false, child);
                    }
                }
                
                @Override
                protected P4Version onIntegrate() throws ScmCommunicationException {
                    if (isPending) {
                        // A pending integrate is based on the current head revision of the same
                        // depot file.
                        return conf.getVersion(Tuple.of(fstat.depotFile, P4System.INSTANCE.formatVersion(fstat.headRev)), child);
                    } else {
                        return getBaseVersion(conf, conn, fstat, versionSpec, child);
                    }
                }
            });
        }
        monitor.done();
        return baseVersion;
    }

    private static P4Version getBaseVersion(P4ClientConf conf, IP4Conn conn,
            P4Fstat fstat, String versionSpec, IProgressMonitor monitor) throws ScmCommunicationException {
        // Two filelog entries are requested, starting at the revision in versionSpec. Entry 0 is
        // that revision itself and entry 1 is the one before it. For example, with "#5" the
        // entries are #5 and #4, so the base is #4. A first revision has only one entry and yields
        // null.
        List<P4FileLog> log = conn.fileLog(2, fstat.depotFile + versionSpec);
        P4Version previous = null;

        if (log.size() > 1) {
            P4FileLog fileLog = log.get(1);
            previous = conf.getVersion(Tuple.of(fileLog.depotFile, P4System.INSTANCE.formatVersion(fileLog.rev)), monitor);
        }
        return previous;
    }

    private static P4Version resolveBaseVersion(P4ClientConf conf, IP4Conn conn, String changeId,
            String client, P4Fstat fstat, boolean isPending, IProgressMonitor monitor)
            throws ScmCommunicationException {
        P4Version baseVersion = null;
        P4FileLog log = null;
        if(!isPending) {
            log = SmartBearUtils.getFirstObject(conn.fileLog(1, fstat.depotFile + "@" + changeId));
        }

        if(log != null && !SmartBearUtils.isEmpty(log.integs)) {
            baseVersion = getBaseFromIntegrations(conf, log, monitor);
        } else if(fstat.resolved != null) {
            baseVersion = getResolvedBase(conf, conn, client, fstat, monitor);
        }
        return baseVersion;
    }

    /**
     * A single integration record is used whatever its kind. With several records, the first whose
     * kind matches is taken: "moved from" for a move-add and "add from" otherwise. For example,
     * [copy from A, add from B] picks B, and no match gives null. The end revision is passed to
     * getVersion exactly as recorded.
     */
    private static P4Version getBaseFromIntegrations(P4ClientConf conf, P4FileLog log, IProgressMonitor monitor) throws ScmCommunicationException {
        String how;
        if(P4Fstat.Action.MOVE_ADD == log.action) {
            // Moved files record their origin as 'moved from'
            how = "moved from";
        } else {
            how = "add from";
        }
        P4Version baseVersion;
        if(log.integs.size() == 1) {
            Integration i = log.integs.get(0);
            baseVersion = conf.getVersion(Tuple.of(i.file, i.erev), monitor);
        } else {
            baseVersion = null;
            for(Integration i : log.integs) {
                if (how.equals(i.how)) {
                    baseVersion = conf.getVersion(Tuple.of(i.file, i.erev), monitor);
                    break;
                }
            }
        }
        return baseVersion;
    }

    /**
     * Reads the resolve records for the client file. One record is used whatever its kind; among
     * several, the first "add from" record wins. An empty list, or no "add from" record, leaves
     * the result null.
     */
    public static P4Version getResolvedBase(P4ClientConf conf, IP4Conn conn, String client, P4Fstat fstat, IProgressMonitor monitor) throws ScmCommunicationException {
        P4Version resolvedBase = null;
        List<P4ResolvedFile> resolves = conn.resolved(client, fstat.clientFile);
        if(resolves.size() == 1) {
            P4ResolvedFile resolve = resolves.get(0);
            resolvedBase = conf.getVersion(Tuple.of(resolve.fromFile, resolve.endFromRev), monitor);
        } else {
            for(P4ResolvedFile resolve : resolves) {
                if("add from".equals(resolve.how)) {
                    resolvedBase = conf.getVersion(Tuple.of(resolve.fromFile,
                            resolve.endFromRev), monitor);
                    break;
                }
            }
        }
        return resolvedBase;
    }

    /**
     * Folds the seven fstat actions into four cases: add and branch go to onAdd, while edit,
     * delete and move-delete go to onChange. Move-add goes to onMove, integrate goes to
     * onIntegrate, and an unknown action yields no base.
     */
    private static abstract class BaseVersionResolver implements IP4FstatActionVisitor<P4Version> {
        protected abstract P4Version onAdd() throws ScmCommunicationException;
        protected abstract P4Version onMove() throws ScmCommunicationException;
        protected abstract P4Version onChange() throws ScmCommunicationException;
        protected abstract P4Version onIntegrate() throws ScmCommunicationException;

        @Override
        public P4Version visitAdd() throws ScmCommunicationException {
            return onAdd();
        }

        @Override
        public P4Version visitBranch() throws ScmCommunicationException {
            return onAdd();
        }

        @Override
        public P4Version visitMoveDelete() throws ScmCommunicationException {
            return onChange();
        }

        @Override
        public P4Version visitEdit() throws ScmCommunicationException {
            return onChange();
        }

        @Override
        public P4Version visitDelete() throws ScmCommunicationException {
            return onChange();
        }

        @Override
        public P4Version visitMoveAdd() throws ScmCommunicationException {
            return onMove();
        }

        @Override
        public P4Version visitIntegrate() throws ScmCommunicationException {
            return onIntegrate();
        }

        @Override
        public P4Version visitUnknown() throws ScmCommunicationException {
            return null;
        }
    }
}
