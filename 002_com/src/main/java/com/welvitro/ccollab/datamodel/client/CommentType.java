/*
 * Defines the kinds of review comment, each with a four-letter code and three flags: visible,
 * audit and caused-by-author. The flags feed the derived checks isCountedInMetricsSummary and
 * cancelsAcceptedStatus, which decide whether a comment type counts toward metrics and whether it
 * clears accepted status. getFromCode turns a stored code back into a type through a static index
 * with a case-insensitive fallback. accept sends each constant to its own visitor method.
 */
package com.welvitro.ccollab.datamodel.client;

import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.welvitro.convert.ConvertDefault;

import java.util.Arrays;
import java.util.Map;

public enum CommentType {
    /**
     * Arguments follow the constructor order: code, visible, audit, causedByAuthor. MARK_READ is
     * the only constant that is not visible, and FILE_UPLOAD and FILES_REMOVED are the only ones
     * not caused by the author.
     */
    @ConvertDefault USER_COMMENT("USER", true, false, true) {
        @Override
        public <T> T accept(ICommentTypeVisitor<T> visitor) {
            return visitor.visitUserComment();
        }
    },
    FILE_ANNOTATION("NOTE", true, false, true) {
        @Override
        public <T> T accept(ICommentTypeVisitor<T> visitor) {
            return visitor.visitFileAnnotation();
        }
    },
    ACCEPT("ACPT", true, false, true) {
        @Override
        public <T> T accept(ICommentTypeVisitor<T> visitor) {
            return visitor.visitAccept();
        }
    },
    MARK_READ("MRED", false, false, true) {
        @Override
        public <T> T accept(ICommentTypeVisitor<T> visitor) {
            return visitor.visitMarkRead();
        }
    },
    FILE_UPLOAD("UPLD", true, true, false) {
        @Override
        public <T> T accept(ICommentTypeVisitor<T> visitor) {
            return visitor.visitFileUpload();
        }
    },
    FILES_REMOVED("CDEL", true, true, false) {
        @Override
        public <T> T accept(ICommentTypeVisitor<T> visitor) {
            return visitor.visitFilesRemoved();
        }
    },
    DEFECT_NEW("DNEW", true, true, true) {
        @Override
        public <T> T accept(ICommentTypeVisitor<T> visitor) {
            return visitor.visitDefectNew();
        }
    },
    DEFECT_CHANGE("DCHG", true, true, true) {
        @Override
        public <T> T accept(ICommentTypeVisitor<T> visitor) {
            return visitor.visitDefectChange();
        }
    },
    DEFECT_DELETE("DDEL", true, true, true) {
        @Override
        public <T> T accept(ICommentTypeVisitor<T> visitor) {
            return visitor.visitDefectDelete();
        }
    },
    DEFECT_MARK_FIXED("DMFX", true, true, true) {
        @Override
        public <T> T accept(ICommentTypeVisitor<T> visitor) {
            return visitor.visitDefectMarkFixed();
        }
    },
    DEFECT_MARK_OPEN("DMOP", true, true, true) {
        @Override
        public <T> T accept(ICommentTypeVisitor<T> visitor) {
            return visitor.visitDefectMarkOpen();
        }
    },
    DEFECT_MARK_EXTERNAL("DMEX", true, true, true) {
        @Override
        public <T> T accept(ICommentTypeVisitor<T> visitor) {
            return visitor.visitDefectMarkExternal();
        }
    },
    DEFECT_MARK_NOT_EXTERNAL("DMNX", true, true, true) {
        @Override
        public <T> T accept(ICommentTypeVisitor<T> visitor) {
            return visitor.visitDefectMarkNotExternal();
        }
    },
    CHECKLIST_ITEM_CHECKED("CHKC", true, true, true) {
        @Override
        public <T> T accept(ICommentTypeVisitor<T> visitor) {
            return visitor.visitChecklistItemChecked();
        }
    },
    CHECKLIST_ITEM_UNCHECKED("CHKU", true, true, true) {
        @Override
        public <T> T accept(ICommentTypeVisitor<T> visitor) {
            return visitor.visitChecklistItemUnchecked();
        }
    },
    SIGNED("SIGN", true, true, true) {
        @Override
        public <T> T accept(ICommentTypeVisitor<T> visitor) {
            return visitor.visitSigned();
        }
    },
    DECLINED_TO_SIGN("SIGX", true, true, true) {
        @Override
        public <T> T accept(ICommentTypeVisitor<T> visitor) {
            return visitor.visitDeclinedToSign();
        }
    },
    COMMENT_MOVED("CMVD", true, false, true) {
        @Override
        public <T> T accept(ICommentTypeVisitor<T> visitor) {
            return visitor.visitCommentMoved();
        }
    },
    ;

    /**
     * One method per constant; each constant's accept calls its own, e.g. CHECKLIST_ITEM_CHECKED
     * calls visitChecklistItemChecked.
     */
    public static interface ICommentTypeVisitor<T> {
        T visitUserComment();
        T visitFileAnnotation();
        T visitAccept();
        T visitMarkRead();
        T visitFileUpload();
        T visitFilesRemoved();
        T visitDefectNew();
        T visitDefectChange();
        T visitDefectDelete();
        T visitDefectMarkFixed();
        T visitDefectMarkOpen();
        T visitDefectMarkExternal();
        T visitDefectMarkNotExternal();
        T visitChecklistItemUnchecked();
        T visitChecklistItemChecked();
        T visitSigned();
        T visitDeclinedToSign();
        T visitCommentMoved();
    }

    /**
     * System property read on every call of isCountedInMetricsSummary; "true", "y" or "yes", in
     * any case, excludes ACCEPT comments from metrics.
     */
    private static final String IGNORE_ACCEPT_WHEN_REPORTING = "smartbear.reports.ignore.accepted.comments";

    /**
     * Built with Guava's Maps.uniqueIndex, which throws on a repeated code, so each constant's
     * code must be unique or class initialization fails. It is declared after the constants, so
     * values() is complete when it runs.
     */
    private static final Map<String, CommentType> typesByCode = initializeTypesByCodeMap();

    private static Map<String, CommentType> initializeTypesByCodeMap() {
        return Maps.uniqueIndex(
            Arrays.asList(CommentType.values()),
            new Function<CommentType, String>() {
                @Override
                public String apply(CommentType commentType) {
                    return commentType.getCode();
                }
            });
    }

    private final String code;
    private final boolean visible;
    private final boolean audit;
    private final boolean causedByAuthor;

    public String getCode() {
        return code;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isAuditMessage() {
        return audit;
    }

    /**
     * FILE_ANNOTATION is never counted, and ACCEPT can be switched off by the system property.
     * Every other type counts only when it is visible and not an audit. For example, USER_COMMENT
     * (visible, not audit) counts, DEFECT_NEW (audit) does not, and MARK_READ (not visible) does
     * not.
     */
    public boolean isCountedInMetricsSummary() {
        if(this == FILE_ANNOTATION) {
            return false;
        }
        if (this == ACCEPT) { // configurable "ignore accept" setting
            String value = System.getProperty(IGNORE_ACCEPT_WHEN_REPORTING, "");
            if("true".equalsIgnoreCase(value) || "y".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value)) {
                return false;
            }
        }

        return isVisible() && !isAuditMessage();
    }

    public boolean isCausedByAuthor() {
        return causedByAuthor;
    }

    /**
     * True only for counted types other than ACCEPT. USER_COMMENT and COMMENT_MOVED return true,
     * while ACCEPT, FILE_ANNOTATION, MARK_READ and every audit type return false whatever the
     * property says.
     */
    public boolean cancelsAcceptedStatus() {
        return isCountedInMetricsSummary() && (this != CommentType.ACCEPT);
    }

    private CommentType(String code, boolean visible, boolean audit, boolean causedByAuthor) {
        this.code = code;
        this.visible = visible;
        this.audit = audit;
        this.causedByAuthor = causedByAuthor;
    }

    /**
     * Tries an exact map lookup first, then scans all constants ignoring case, so "dnew" still
     * yields DEFECT_NEW; a code that matches nothing returns null.
     */
    public static CommentType getFromCode(String code) {
        CommentType result = typesByCode.get(code);
        if (result == null) {
            for (CommentType type : CommentType.values()) {
                if (type.getCode().equalsIgnoreCase(code)) {
                    return type;
                }
            }
        }
        return result;
    }

    /**
     * True for the seven DEFECT_ constants and false for all others; switching on a null argument
     * throws NullPointerException.
     */
    public static boolean isDefectAudit(CommentType commentType) {
        switch (commentType) {
            case DEFECT_NEW:
            case DEFECT_CHANGE:
            case DEFECT_DELETE:
            case DEFECT_MARK_EXTERNAL:
            case DEFECT_MARK_FIXED:
            case DEFECT_MARK_OPEN:
            case DEFECT_MARK_NOT_EXTERNAL:
                return true;
            default:
                return false;
        }
    }

    public abstract <T> T accept(ICommentTypeVisitor<T> visitor);
}
