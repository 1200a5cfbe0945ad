/*
 * Turns command-line options into a file version and a location inside an existing review, checks
 * them, and then passes control to a subclass. The options are a conversation ID, a file path or a
 * version ID, plus locator options: a line number, page/x/y, an annotation flag or a label.
 * validate rejects conflicting combinations, and getLocatorType picks at most one locator type.
 * execute first resolves the Version, then the ILocator, then calls the abstract execute with the
 * remaining progress. Static helpers build progress messages and the help text that lists locator
 * options.
 */
package com.welvitro.ccollab.client.commands.admin.review;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.datamodel.client.AnnotationLocator;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LabelLocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.util.PathUtils;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.collections4.Predicate;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Base for commands that operate on a location (file version and locator) within an existing Review.
 */
public abstract class AbstractVersionLocatableCommand extends AbstractExistingReviewCommand {
    /**
     * Quotes the file name taken from the version's path, or passes null when there is no version,
     * and uses the review's full display text.
     */
    protected static String getProgressMessage(String action, String object,
        Review review, Version version, ILocator locator) {
        return getProgressMessage(action, object, review.getDisplayText(true),
            (version == null) ? null : "'" + PathUtils.getFileName(version.getFilePath()) + "'", locator);
    }

    /**
     * Builds one message per locator kind. For example, action "adding", object "Comment" and a
     * line locator give "Adding Comment on <locator text> of file <fileText> in <reviewText>".
     */
    static String getProgressMessage(String action, final String object, final String reviewText,
        final String fileText, final ILocator locator) {
        // Capitalises only the first character, so action must be non-empty: an empty string
        // throws StringIndexOutOfBoundsException.
        final String actionText = Character.toUpperCase(action.charAt(0)) + action.substring(1);
        final String inReviewText = " in " + reviewText;
        return locator.getType().accept(new LocatorType.ILocatorTypeVisitor<String>() {
            @Override
            public String visitOverall() {
                // A null or blank file text drops the "on file" part, which covers overall items
                // on the review itself.
                if (StringUtils.isBlank(fileText)) {
                    return actionText + " Overall " + object + inReviewText;
                } else {
                    return actionText + " Overall " + object + " on file " + fileText +
                        inReviewText;
                }
            }

            @Override
            public String visitLine() {
                return actionText + " " + object + " on " + locator.toString() +
                    " of file " + fileText + inReviewText;
            }

            @Override
            public String visitDeleted() {
                // getLocatorType never selects DELETED, so this branch is reached only if such a
                // locator comes in through internalSetLocator or a resolved comment.
                throw new RuntimeException();
            }

            @Override
            public String visitCell() {
                // Cell locators are not offered by the command line, like deleted ones.
                throw new RuntimeException();
            }

            @Override
            public String visitCoordinate() {
                return actionText + " " + object + " on " + locator.toString() +
                    " of file " + fileText + inReviewText;
            }

            @Override
            public String visitAnnotation() {
                // The annotation message ignores both action and object.
                return "Set Annotation of file " + fileText + inReviewText;
            }

            @Override
            public String visitLabel() {
                return actionText + " " + object + " on " + locator.toString() +
                    " of file " + fileText + inReviewText;
            }
        });
    }

    /**
     * Writes one "<display name>: <options>" line per locator type, followed by general notes on
     * choosing a location.
     */
    protected static String getLocationDescription(boolean includeAnnotation) {
        StringBuilder desc = new StringBuilder();
        for (LocatorType locatorType : LocatorType.values()) {
            if (locatorType == LocatorType.ANNOTATION && !includeAnnotation) {
                continue;
            }
            // DELETED and CELL are skipped before the visitor runs, so its throwing branches are
            // never reached here.
            if (locatorType == LocatorType.DELETED || locatorType == LocatorType.CELL) {
                continue;
            }
            desc.append(locatorType.getDisplayName()).append(": ");
            desc.append(locatorType.accept(new LocatorType.ILocatorTypeVisitor<String>() {
                @Override
                public String visitOverall() {
                    return "(default - no extra options necessary)";
                }

                @Override
                public String visitLine() {
                    return "--line-number <number>";
                }

                @Override
                public String visitDeleted() {
                    throw new RuntimeException();
                }

                @Override
                public String visitCell() {
                    // Cell locators are not offered by the command line, like deleted ones.
                    throw new RuntimeException();
                }

                @Override
                public String visitCoordinate() {
                    return "--page <number> --x <number> --y <number>";
                }

                @Override
                public String visitAnnotation() {
                    return "--annotation";
                }

                @Override
                public String visitLabel() {
                    return "--label <label>";
                }
            }));
            desc.append('\n');
        }
        desc.append('\n');
        desc.append("To specify an existing Conversation in a file, it's best to specify --conversation-id <id> to ");
        desc.append("disambiguate situations where there's more than one Conversation at a particular location.\n");
        desc.append('\n');
        desc.append("Only one of 'file' or 'version' may be specified.\n");
        return desc.toString();
    }

    /**
     * When set, this one value supplies both the version and the locator, through resolveComment.
     */
    private Integer conversationId = null;

    @ValidateBean.Optional
    @ValidateBean.Description("ID of the first Comment in an existing Conversation")
    public void setConversationId(Integer conversationId) {
        this.conversationId = conversationId;
    }
    public Integer getConversationId() { return conversationId; }

    /**
     * Matched against the review's most recent versions by resolveVersion, from the exact match to
     * the looser ones.
     */
    private String path = null;

    @ValidateBean.Optional
    @ValidateBean.Token("file")
    @ValidateBean.Description("Path of file in Review")
    public void setPath(String path) {
        this.path = path;
    }
    public String getPath() { return path; }

    /**
     * Matched against all of the review's versions, not only the most recent, so older versions
     * can be chosen by ID.
     */
    private Integer versionId = null;

    @ValidateBean.Optional
    @ValidateBean.Token("version")
    @ValidateBean.Description("Code Collaborator Version ID of file in Review")
    public void setVersionId(Integer versionId) {
        this.versionId = versionId;
    }
    public Integer getVersionId() { return versionId; }

    /**
     * Being non-null is what selects the LINE locator type.
     */
    private Integer lineNumber = null;

    @ValidateBean.Optional
    @ValidateBean.Description("Line number in file")
    public void setLineNumber(Integer lineNumber) {
        this.lineNumber = lineNumber;
    }
    public Integer getLineNumber() { return lineNumber; }

    /**
     * Has no setter in this class; isAnnotation treats null as false.
     */
    protected Boolean annotation;
    public Boolean isAnnotation() { return ObjectUtils.defaultIfNull(annotation, false); }

    /**
     * Setting any one of page, x or y selects the COORDINATE type, and validate then requires all
     * three.
     */
    private Integer page;

    @ValidateBean.Optional
    @ValidateBean.Description("Page number")
    public void setPage(Integer page) { this.page = page; }
    public Integer getPage() { return page; }

    private Integer x;

    @ValidateBean.Optional
    @ValidateBean.Description("X coordinate")
    public void setX(Integer x) { this.x = x; }
    public Integer getX() { return x; }

    private Integer y;

    @ValidateBean.Optional
    @ValidateBean.Description("Y coordinate")
    public void setY(Integer y) { this.y = y; }
    public Integer getY() { return y; }

    /**
     * Only a non-blank label selects the LABEL type.
     */
    private String label;

    @ValidateBean.Optional
    @ValidateBean.Description("Label")
    public void setLabel(String label) { this.label = label; }
    public String getLabel() { return label; }

    /**
     * Enforces three rules. At most one of conversation ID, file or version may be given. At most
     * one locator type may be given, which getLocatorType checks and throws on. Any locator other
     * than OVERALL needs a file source. For example, --line-number 5 with no file fails with the
     * LINE type's "requires a file" message.
     */
    @Override
    public void validate() throws ValidateBean.ValidationException {
        super.validate();

        // Check only one of conversation/file/version
        int versionSpec = 0;
        if (getConversationId() != null) versionSpec++;
        if (getPath() != null) versionSpec++;
        if (getVersionId() != null) versionSpec++;
        if (versionSpec > 1) {
            throw new ValidateBean.ValidationException("Only one of 'conversation-id', 'file' or 'version' may be specified");
        }

        LocatorType locatorType = getLocatorType();

        // locatorType cannot be null in this branch, because getLocatorType returns null only when
        // a conversation ID is set.
        if (getPath() == null && getVersionId() == null && getConversationId() == null) {
            // No file specified, maybe overall
            if (locatorType != LocatorType.OVERALL) {
                throw new ValidateBean.ValidationException(locatorType.getDisplayName() + " locator requires a file to be specified");
            }
        } else {
            ValidateBean.ValidationException e = null;
            // A null type means a conversation ID was given with no locator options, so
            // conversationId is non-null and safe to unbox. For example, 0 fails this check.
            if (locatorType == null) {
                if (conversationId < 1) {
                    e = new ValidateBean.ValidationException("Conversation ID must be greater than 1");
                }
            } else {
                e = locatorType.accept(new LocatorType.ILocatorTypeVisitor<ValidateBean.ValidationException>() {
                    @Override
                    public ValidateBean.ValidationException visitOverall() {
                        return null;
                    }

                    @Override
                    public ValidateBean.ValidationException visitLine() {
                        // lineNumber is non-null here because LINE is chosen only when it is set.
                        // For example, 0 or -3 is rejected.
                        return lineNumber > 0 ? null : new ValidateBean.ValidationException("line-number must be greater than zero");
                    }

                    @Override
                    public ValidateBean.ValidationException visitDeleted() {
                        throw new RuntimeException();
                    }

                    @Override
                    public ValidateBean.ValidationException visitCell() {
                        // Cell locators are not offered by the command line, like deleted ones.
                        throw new RuntimeException();
                    }

                    @Override
                    public ValidateBean.ValidationException visitCoordinate() {
                        // The presence checks run before the range checks, because any single one
                        // of page, x or y selects COORDINATE. For example, page=2 and x=10 with y
                        // unset fails with the missing 'y' message. Page must be at least 1, while
                        // x and y may be 0.
                        if (getPage() == null) {
                            return new ValidateBean.ValidationException(LocatorType.COORDINATE.getDisplayName() + " locator must include 'page' number");
                        }
                        if (getX() == null) {
                            return new ValidateBean.ValidationException(LocatorType.COORDINATE.getDisplayName() + " locator must include 'x' coordinate");
                        }
                        if (getY() == null) {
                            return new ValidateBean.ValidationException(LocatorType.COORDINATE.getDisplayName() + " locator must include 'y' coordinate");
                        }
                        if (getPage() < 1) {
                            return new ValidateBean.ValidationException("'page' number must be greater than zero");
                        }
                        if (getX() < 0) {
                            return new ValidateBean.ValidationException("'x' coordinate can not be negative");
                        }
                        if (getY() < 0) {
                            return new ValidateBean.ValidationException("'y' coordinate can not be negative");
                        }
                        return null;
                    }

                    @Override
                    public ValidateBean.ValidationException visitAnnotation() {
                        return null;
                    }

                    @Override
                    public ValidateBean.ValidationException visitLabel() {
                        if (StringUtils.isBlank(getLabel())) {
                            return new ValidateBean.ValidationException("Label must not be empty.");
                        }
                        return null;
                    }
                });
            }
            // Each visitor branch returns its error instead of throwing, so the error is thrown
            // once here.
            if (e != null) {
                throw e;
            }
        }
    }

    /**
     * Asks every locator type whether its options were given and collects the answers in an
     * EnumSet. Two or more fails; for example, --line-number 3 --page 1 names both types. A
     * conversation ID together with any locator type also fails. With neither, the result defaults
     * to OVERALL. Null is returned only for a conversation ID on its own.
     */
    private LocatorType getLocatorType() throws ValidateBean.ValidationException {
        EnumSet<LocatorType> locatorTypes = EnumSet.noneOf(LocatorType.class);
        for (LocatorType locatorType : LocatorType.values()) {
            Boolean foundLocatorType = locatorType.accept(new LocatorType.ILocatorTypeVisitor<Boolean>() {
                @Override
                public Boolean visitOverall() {
                    return false;
                }

                @Override
                public Boolean visitLine() {
                    return getLineNumber() != null;
                }

                @Override
                public Boolean visitDeleted() {
                    return false;
                }

                @Override
                public Boolean visitCell() {
                    // Cell locators are not offered by the command line, like deleted ones.
                    return false;
                }

                @Override
                public Boolean visitCoordinate() {
                    return getPage() != null || getX() != null || getY() != null;
                }

                @Override
                public Boolean visitAnnotation() {
                    return isAnnotation();
                }

                @Override
                public Boolean visitLabel() {
                    return StringUtils.isNotBlank(getLabel());
                }
            });
            // Treats a null Boolean from a visitor as false.
            if (ObjectUtils.defaultIfNull(foundLocatorType, false)) {
                locatorTypes.add(locatorType);
            }
        }
        if (locatorTypes.size() > 1) {
            throw new ValidateBean.ValidationException("Only one locator type allowed - you specified " + Strings.joinHumanReadable(locatorTypes, new Strings.IHumanReadableStringProvider<LocatorType>() {
                @Override
                public String getHumanReadableString(LocatorType locatorType) {
                    return locatorType.getDisplayName();
                }
            }, false, null));
        }
        // At most one type remains at this point. The code below treats a null result as meaning
        // no type was chosen.
        LocatorType locatorType = SmartBearUtils.getFirstObject(locatorTypes);

        if (conversationId != null) {
            if (locatorType != null) {
                throw new ValidateBean.ValidationException("Only one locator type allowed - you specified conversation ID and " + locatorType.getDisplayName());
            }
        } else if (locatorType == null) {
            locatorType = LocatorType.OVERALL;
        }
        return locatorType;
    }

    /**
     * Once set, resolveLocator returns it as it is and skips all option parsing.
     */
    private ILocator locator;

    public void internalSetLocator(ILocator locator) {
        this.locator = locator;
    }

    /**
     * Loads the comment through the review's engine. Both an unknown ID and a comment belonging to
     * a different review are reported as invalid input. For a single conversation ID, execute
     * reaches this method twice: once through resolveVersion and once through resolveLocator.
     */
    private static Comment resolveComment(Review review, int commentId)
        throws CollabClientInvalidInputException {
        Comment comment = review.getEngine()
            .loadEngineObjectById(Comment.class, commentId);
        if (comment == null) {
            throw new CollabClientInvalidInputException("No Comment with ID '" +
                commentId + "'");
        }
        if (!comment.getReview().equals(review)) {
            throw new CollabClientInvalidInputException("Comment ID '" +
                commentId + "' is not in Review " + review.getDisplayText(false));
        }
        return comment;
    }

    /**
     * Order of precedence: the locator set through internalSetLocator, then the type chosen from
     * the options, then the locator of the comment named by the conversation ID.
     */
    private ILocator resolveLocator(Review review) throws CollabClientException {
        if (locator != null) return locator;

        LocatorType locatorType = getLocatorType();

        if (locatorType != null) {
            return locatorType.accept(new LocatorType.ILocatorTypeVisitor<ILocator>() {
                @Override
                public ILocator visitOverall() {
                    return OverallLocator.INSTANCE;
                }

                @Override
                public ILocator visitLine() {
                    return new LineLocator(getLineNumber());
                }

                @Override
                public ILocator visitCoordinate() {
                    return new CoordinateLocator(getPage(), getX(), getY(), 0);
                }

                @Override
                public ILocator visitAnnotation() {
                    return AnnotationLocator.INSTANCE;
                }

                @Override
                public ILocator visitLabel() {
                    return new LabelLocator(getLabel());
                }

                @Override
                public ILocator visitDeleted() {
                    throw new RuntimeException();
                }

                @Override
                public ILocator visitCell() {
                    // Cell locators are not offered by the command line, like deleted ones.
                    throw new RuntimeException();
                }
            });
        } else {
            // A null type from getLocatorType means a conversation ID was given, so this unboxing
            // does not meet a null.
            return resolveComment(review, getConversationId()).getLocator();
        }
    }

    /**
     * Splits 100 units of progress. Loading a version takes 30, and finding a conversation takes
     * another 30. The rest goes to the subclass. For example, a file path gives 70 to the
     * subclass, a conversation ID gives 40, and an overall item with no file gives 100. The
     * version is resolved before the locator, so bad file input fails before any locator is built.
     */
    @Override
    protected final void execute(Review review, IProgressMonitor monitor) throws CollabClientException {
        monitor.beginTask("operating on version locatable", 100);

        // Resolve the version for the thread
        Version version = resolveVersion(review);
        int workRemaining = 100;
        // The version is null when no conversation, file or version was specified, meaning an
        // overall item on the review.
        if (version != null) {
            monitor.subTask("Loaded Version ID " + version.getId() + " (" + version.getFilePath() + ")");
            monitor.worked(30);
            workRemaining -= 30;
        }

        // Resolve the locator
        ILocator locator = resolveLocator(review);
        if (getConversationId() != null) {
            monitor.subTask("Found Conversation ID " + getConversationId() + " at " + locator.toString());
            monitor.worked(30);
            workRemaining -= 30;
        }

        execute(review, version, locator, new SubProgressMonitor(monitor, workRemaining));
        monitor.done();
    }

    /**
     * Adapts a Version predicate so that each matching rule only has to test the file path string.
     */
    private abstract static class VersionFilePathPredicate implements Predicate<Version> {
        @Override
        public boolean evaluate(Version version) {
            return evaluate(version.getFilePath());
        }

        protected abstract boolean evaluate(String filePath);
    }

    /**
     * Checks the conversation ID first, then the path, then the version ID; validate allows at
     * most one of them. The path is tried in four passes over the most recent versions: exact,
     * case-insensitive, suffix, then case-insensitive suffix. The first pass with exactly one
     * match wins, and a pass with several matches fails at once without trying looser passes. For
     * example, "Foo.java" against "src/a/Foo.java" and "src/b/Foo.java" fails at the suffix pass.
     * Returns null when none of the three is given.
     */
    private Version resolveVersion(Review review) throws CollabClientInvalidInputException {
        if (getConversationId() != null) {
            return resolveComment(review, getConversationId()).getVersion();
        } else if (getPath() != null) {
            final String path = getPath();
            List<Version> mostRecentVersions = review.getMostRecentVersions();
            Collection<Version> matches;

            // Exact
            matches = CollectionUtils.select(mostRecentVersions, new VersionFilePathPredicate() {
                @Override
                protected boolean evaluate(String filePath) {
                    return path.equals(filePath);
                }
            });
            if (matches.size() > 1) {
                throw new CollabClientInvalidInputException("Multiple (" + matches.size() +
                    ") files in this review have the exact path '" + path +
                    "' - specify 'version' instead of 'file' to disambiguate");
            } else if (!matches.isEmpty()) {
                return SmartBearUtils.getFirstObject(matches);
            }

            // Case-insensitive
            matches = CollectionUtils.select(mostRecentVersions, new VersionFilePathPredicate() {
                @Override
                protected boolean evaluate(String filePath) {
                    return path.equalsIgnoreCase(filePath);
                }
            });
            if (matches.size() > 1) {
                throw new CollabClientInvalidInputException("Multiple (" + matches.size() +
                    ") files in this review have the path '" + path +
                    "' (case insensitive) - specify exact case of the path to disambiguate");
            } else if (!matches.isEmpty()) {
                return SmartBearUtils.getFirstObject(matches);
            }

            // Exact suffix
            matches = CollectionUtils.select(mostRecentVersions, new VersionFilePathPredicate() {
                @Override
                protected boolean evaluate(String filePath) {
                    // A null file path is treated as empty so endsWith does not throw. The match
                    // is a plain string suffix, so "oo.java" also matches "src/Foo.java".
                    return StringUtils.defaultString(filePath).endsWith(path);
                }
            });
            if (matches.size() > 1) {
                throw new CollabClientInvalidInputException("Multiple (" + matches.size() +
                    ") files in this review end with the path '" + path +
                    "' - specify the full path to disambiguate");
            } else if (!matches.isEmpty()) {
                return SmartBearUtils.getFirstObject(matches);
            }

            // Case-insensitive suffix
            matches = CollectionUtils.select(mostRecentVersions, new VersionFilePathPredicate() {
                @Override
                protected boolean evaluate(String filePath) {
                    return Strings.endsWithIgnoreCase(StringUtils.defaultString(filePath), path);
                }
            });
            if (matches.size() > 1) {
                throw new CollabClientInvalidInputException("Multiple (" + matches.size() +
                    ") files in this review end with the path '" + path +
                    "' (case insensitive) - specify correct case of path to disambiguate");
            } else if (!matches.isEmpty()) {
                return SmartBearUtils.getFirstObject(matches);
            }
            // Reached only when all four passes find nothing.
            throw new CollabClientInvalidInputException("Could not find file in " + review.getDisplayText(true) + " with path '" + path + "'");
        } else if (getVersionId() != null) {
            int versionId = getVersionId();
            for (Version version : review.getAllVersions()) {
                if (versionId == version.getId()) {
                    return version;
                }
            }
            throw new CollabClientInvalidInputException("There is no version ID '" + versionId + "' in " + review.getDisplayText(false));
        }
        return null;
    }

    /**
     * Receives the resolved version, which may be null, the locator, and a sub-monitor sized to
     * the work that remains.
     */
    protected abstract void execute(Review review, Version version, ILocator locator, IProgressMonitor monitor) throws CollabClientException;
}
