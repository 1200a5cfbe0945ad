package com.welvitro.ccollab.datamodel;

import com.welvitro.util.UtcDateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to do string replacements on Review/Defect/etc data.  Returns the
 * substitution text, or "N/A" if that data cannot be found.
 * Currently, valid arguments are:
 * <p/>
 * $review - An object representing the review.
 * $review.id - The numeric ID of the review.
 * $review.title - The user-provided title of the review.
 * $review.changesummary - a multi-line summary of ALL versions in the review,
 * dumped in a text (+Add, *Chg, -Del) format if available.
 * $review.shortchangesummary - a one-line summary of ALL versions in the review,
 * in (+Add, *Chg, -Del) format if available.
 * $review.workflow - the name of the review's workflow.
 * $review.phase - the name of the current review phase
 * $review.datecreated - the date the review was created.
 * $review.creator - An object representing the review's creator, who is
 * often the review author.
 * $review.creator.* - Same as $user.*, see below.
 * $review.author - An object representing the review's author, if there is
 * one.
 * $review.author.* - Same as $user.*, see below.
 * $review.custom.* - Object representing a custom field for the review.
 * $review.group.title - The title of the group associated with the review.
 * $review.group.guid - The GUID of the group associated with the review.
 * $review.participants.rolename - role/name listing of participants (i.e. "Reviewer: Full Name", etc.)
 * $review.participants.rolelogin - role/login listing of participants (i.e. "Reviewer: login", etc.)
 * $user - An object representing the current user.
 * $user.id - The numeric ID of the user.
 * $user.login - The user's login username.
 * $user.name - The user's full name, as configured.
 * $user.email - The user's email address, as configured.
 * $user.phone - The user's phone number, as configured.
 * $files - An object representing a group of files (mostly for changelists)
 * $files.paths - List of paths separated with "|" character.
 * $changelist - An object representing changelist data from the SCM server.
 * $changelist.scmid - The SCM-specific ID for this changelist.  May not be
 * available for some SCM's.
 * $changelist.author - The SCM author who committed the changelist.
 * $changelist.comment - The comment set by the committing user.
 * $changelist.paths - (same as $files.paths).
 * $defect - An object representing a defect.
 * $defect.id - The numeric ID of the defect.
 * $defect.creator - The creator of the defect, which, except in special cases,
 * is the same as the current user.  Valid fields are same as $user.
 * $defect.file - The full path of the version on which the defect was reported.
 * $role - An object representing a particular user's role
 * $role.title - The title of this user's role
 * $role.description - The description of this user's role
 * $actor - An object representing the user who triggered an event.
 * $actor.* - Same as $user.*
 */
public final class DataModelStringReplacements
{
    /**
     * Separates assignments when dumping users as a string (no white space around it)
     */
    private static final String ASSIGNMENT_SEPARATOR = ", ";

    /**
     * Returned by formatting operations in the event of failure.  Note that, occasionally,
     * the actual error is appended.
     */
    public static final String NO_RESULT_SUBSTITUTION = "N/A";

    /**
     * Array of valid arguments.  Note that a '*' at the end of
     * an entry indicates a sub-field.
     */
    private static final String[][] validArguments =
            {
                    {"$review.id", "the ID of the review in question"},
                    {"$review.title", "the title of the review in question"},
                    {"$review.workflow", "the name of the workflow the review is currently in"},
                    {"$review.phase", "the name of the phase the review is currently in"},
                    {"$review.phase.previous", "the name of the previous phase"},
                    {"$review.creator.*", "information for the review creator (often the same as the author)"},
                    {"$review.author.*", "information for the author of the materials in the review, if any"},
                    {"$review.custom.*", "data from a custom field"},
                    {"$review.datecreated", "date the review was created"},
                    {"$review.deadline", "deadline for finishing the review"},
                    {"$review.group.title", "title of group associated with the review"},
                    {"$review.group.guid", "guid of group associated with the review"},
                    {"$review.participants.rolename", "list of role/name pairs assigned to this review"},
                    {"$review.participants.rolelogin", "list of role/login pairs assigned to this review"},
                    {"$review.changesummary", "multi-line summary of lines (+Add, *Chg, -Del)"},
                    {"$review.shortchangesummary", "single-line summary of lines (+Add, *Chg, -Del)"},
                    {"$review.defectlog", "listing of all the defects in the review"},
                    {"$user.id", "the ID of the user who is involved in this trigger"},
                    {"$user.login", "the login of the user who is involved in this trigger"},
                    {"$user.name", "the full name of the user who is involved in this trigger"},
                    {"$user.email", "the email address associated this user, or blank if not configured"},
                    {"$user.phone", "the phone number associated this user, or blank if not configured"},
                    {"$files.paths", "a set of file paths, each path separated by a pipe symbol"},
                    {"$changelist.paths", "a set of file paths, each path separated by a pipe symbol"},
                    {"$changelist.scmid", "the SCM-specific ID associated with this changelist"},
                    {"$changelist.author", "the SCM author of the changelist"},
                    {"$changelist.comment", "the comment given in the SCM system for this changelist"},
                    {"$defect.id", "the ID of the defect in question"},
                    {"$defect.creator.*", "the creator of the defect (see $user for sub-fields)"},
                    {"$defect.file", "the full path of the associated file, or blank if on whole review"},
                    {"$defect.line", "the line number for this defect, or 0 if on whole file/review"},
                    {"$defect.text", "the text of the defect as entered by the user"},
                    {"$defect.isfixed", "boolean value indicating whether currently marked fixed"},
                    {"$defect.isexternal", "boolean value indicating whether currently marked external"},
                    {"$defect.externalname", "the external name specified when the defect was marked external"},
                    {"$defect.custom.*", "data from a custom field"},
                    {"$role.title", "title of role of user in review"},
                    {"$role.description", "description of role of user in review"},
                    {"$actor.*", "the user responsible for triggering this action (see $user for sub-fields)"},
            };

    /**
     * Tests whether the given string is a valid argument (i.e. a string to be replaced)
     *
     * @param arg String to test.
     * @return True if it can be replaced.
     */
    public static boolean isValidArgument(String arg)
    {
        // Null is never valid. Brackets are stripped first, so "${review.id}" and "$review.id" are
        // judged alike.
        if (arg != null)
        {
            arg = stripBrackets(arg);
            for (int i = 0; i < validArguments.length; i++)
            {
                String next = validArguments[i][0];
                // For a wildcard entry, j is the index of '*', e.g. 15 for "$review.custom.*". Any
                // argument starting with "$review.custom." therefore passes, including one with
                // nothing after the dot. An argument shorter than the prefix fails regionMatches.
                int j = next.indexOf('*');
                if (j >= 0)
                {
                    //Remove trailing * if any and match just the prefix
                    if (next.regionMatches(0, arg, 0, j))
                    {
                        return true;
                    }
                }
                else if (next.equals(arg))
                {
                    return true;
                }
            }
        }
        // Only the keys in validArguments count here. formatVariable dispatches on the prefix
        // alone and also answers fields not listed there, such as "$changelist.id",
        // "$changelist.date" and "$changelist.numfiles".
        return false;
    }


    /**
     * Tests to see if the given replacement {@code template} is valid.  If it is NOT valid,
     * then a string will be returned, that when prepended with an explanation, can be
     * displayed to the user.<p>Example:
     * {@snippet :
     * String errMesg = whyReplacementFails(template);
     * if  (errMesg != null) {
     *     screenMesg = "Bad template: " + errMesg;  // display this error message
     * } else {
     *     // template is OK ...
     * }}
     *
     * @param template Template string to test
     * @return {@code null} if template is valid.  If the template is not valid, then
     * the return value will contain a human-readable error message describing why it failed.
     */
    public static String whyReplacementFails(String template)
    {
        // A null or blank template has nothing to substitute and counts as valid.
        if (StringUtils.isBlank(template))
        {
            return null;
        }

        int soFar = 0;
        // Every '$' is checked, and checking stops at the first bad variable. Each pass moves
        // soFar past the current '$', so the loop always advances.
        while ((soFar = template.indexOf('$', soFar)) >= 0)
        {
            // number of chars to move forward (e.g. as far as replacement string ends)
            int endIdx;

            // A '$' as the last character has no name after it.
            if (soFar + 1 >= template.length())
            {
                return "No variable specified.";
            }
            else if (template.charAt(soFar + 1) == '{')
            {
                // String is expected to be '${foo.bar}' so we should find the closing '}'
                endIdx = template.indexOf('}', soFar);
                // The brace search starts at the '$', so the first later '}' closes the variable.
                // "${review.id" with no '}' fails.
                if (endIdx == -1)
                {
                    return "Unmatched brace starting at " + template.substring(soFar);
                }
                endIdx++; //Include '}'
            }
            else
            {
                // String is expected to be '$foo.bar' so we should find a space, or EOL
                endIdx = template.indexOf(' ', soFar);
                // An unbraced variable runs only to the next space, so punctuation stays in the
                // name. "$review.id," is rejected, while "$review.id ," passes.
                if (endIdx == -1)
                {
                    endIdx = template.length();
                }
            }

            // In "Hi ${user.name}!", soFar is 3 and endIdx is 15, which gives "${user.name}".
            String varName = template.substring(soFar, endIdx);
            if (!DataModelStringReplacements.isValidArgument(varName))
            {
                return varName + " is not a valid substitution keyword";
            }

            soFar = endIdx;
        }
        return null;
    }


    /**
     * Default no-arg constructor.
     */
    public DataModelStringReplacements()
    {
    }

    /**
     * Constructor - set initial data items.
     */
    public DataModelStringReplacements(Review review, User user, Role role,
                                       Changelist changelist, Defect defect, User actor)
    {
        this.review = review;
        this.user = user;
        this.changelist = changelist;
        this.defect = defect;
        this.role = role;
        this.actor = actor;
    }


    public void setReview(Review review)
    {
        this.review = review;
    }

    public void setUser(User user)
    {
        this.user = user;
    }

    public void setChangelist(Changelist changelist)
    {
        this.changelist = changelist;
    }

    public void setDefect(Defect defect)
    {
        this.defect = defect;
    }

    public void setRole(Role role)
    {
        this.role = role;
    }

    public void setActor(User actor)
    {
        this.actor = actor;
    }

    public void setPreviousPhase(Phase previousPhase)
    {
        // Only this setter fills previousPhase. The constructors never do, so
        // "$review.phase.previous" gives "N/A" until it is called.
        this.previousPhase = previousPhase;
    }

    /**
     * Gets the engine for this set of data, if any is available.
     *
     * @return Engine, or null if none has been explicitly set and there's
     * no other data item saying what the engine is.
     */
    public Engine getEngine()
    {
        // The engine comes from the first non-null item, in the order review, user, changelist,
        // defect, role, actor.
        if (review != null)
        {
            return review.getEngine();
        }
        if (user != null)
        {
            return user.getEngine();
        }
        if (changelist != null)
        {
            return changelist.getEngine();
        }
        if (defect != null)
        {
            return defect.getEngine();
        }
        if (role != null)
        {
            return role.getEngine();
        }
        if (actor != null)
        {
            return actor.getEngine();
        }
        return null;
    }

    public Review getReview()
    {
        // With no review set, the review is taken from the defect.
        if (review != null)
        {
            return review;
        }
        if (defect != null)
        {
            return defect.getReview();
        }
        return null;
    }

    public User getUser()
    {
        // Falls back to the defect creator, then the review creator, then the changelist author
        // looked up by login. The last branch is reached only when review, user and defect are all
        // null, so getEngine() answers from the changelist.
        if (user != null)
        {
            return user;
        }
        if (defect != null)
        {
            return defect.getCreator();
        }
        if (review != null)
        {
            return review.getCreator();
        }
        if (changelist != null)
        {
            return getEngine().userByLogin(changelist.getAuthor());
        }
        return null;
    }

    public Changelist getChangelist()
    {
        if (changelist != null)
        {
            return changelist;
        }
        // The changelist is derived from the defect's version. A defect without a version yields
        // null.
        if (defect != null && defect.getVersion() != null)
        {
            return defect.getVersion().getChangelist();
        }
        return null;
    }

    public Defect getDefect()
    {
        if (defect != null)
        {
            return defect;
        }
        return null;
    }

    public Role getRole()
    {
        if (role != null)
        {
            return role;
        }

        //Circumlocute around to find the role, if any
        Review r = getReview();
        // With no role set, the role is the one assigned to getUser() on getReview(). With only a
        // defect set, this is the defect creator's role in the defect's review. Any missing link
        // gives null.
        if (r == null)
        {
            return null;
        }
        User u = getUser();
        if (u == null)
        {
            return null;
        }
        Assignment a = r.getAssignmentForUser(u);
        if (a == null)
        {
            return null;
        }
        return a.getRole();
    }

    public User getActor()
    {
        // No fallback: the actor is only what was passed in or set.
        return actor;
    }

    /**
     * Convenience function - construct a DataModelStringReplacements object and
     * use it to do a single call on a single variable.
     *
     * @see #formatVariable(String)
     */
    public static String formatArgument(String arg, Review review, User user, Role role,
                                        Changelist changelist, Defect defect, User actor)
    {
        DataModelStringReplacements dmsr =
                new DataModelStringReplacements(review, user, role, changelist, defect, actor);
        return dmsr.formatVariable(arg);
    }

    static final Log LOG = LogFactory.getLog(DataModelStringReplacements.class);

    /**
     * Only the braced form with one of the seven known prefixes, followed by word characters or
     * dots, is matched. So replaceStrings leaves "$review.id" and "${other.x}" untouched, and
     * never matches a custom field title that contains a space or hyphen.
     */
    private final static Pattern PATTERN_REPLACEMENT =
            Pattern.compile("\\$\\{(?:review|user|files|changelist|defect|role|actor)\\.[\\w\\.]+\\}");

    private Review review;
    private User user;
    private Changelist changelist;
    private Defect defect;
    private Role role;
    private User actor;

    private Phase previousPhase;

    /**
     * Substitutes data model values for every ${...} replacement string in the given text.
     *
     * @param text The text containing possible replacement strings.
     * @return A string in which all replacement string that could be
     * substituted have been.
     */
    public String replaceStrings(String text)
    {
        // The capacity is only an estimate of twice the input length. A null text throws here.
        StringBuffer result = new StringBuffer(text.length() * 2);
        Matcher match = PATTERN_REPLACEMENT.matcher(text);

        while (match.find())
        {
            String replacement = formatVariable(match.group());

            try
            {
                // replacement could contain $ or \ that would confuse the Matcher
                match.appendReplacement(result, Matcher.quoteReplacement(replacement));
            }
            catch (IllegalArgumentException e)
            {
                // Unexplained RuntimeException being thrown in rare cases.  Log some info about
                // the state variables and carry on.
                String message = "Unexplained Illegal group reference.\n" +
                        "Text: " + text + "\n" +
                        "Replacement: " + replacement + "\n" +
                        "Result (so far): " + result + "\n";
                // A failed append is logged together with the text, the replacement and the
                // partial result. The loop then goes on with the next match instead of aborting
                // the whole string.
                LOG.error(message, e);
            }
        }
        // Copies everything after the last match, so text without any matching variable comes back
        // unchanged.
        match.appendTail(result);

        return result.toString();
    }

    /**
     * Calls {@link #replaceStrings(String)} on a list of arguments,
     * returning a modified list.
     */
    public List<String> getReplacementStrings(String[] args)
    {
        List<String> formattedArgs = new ArrayList<String>(args.length);
        for (String arg : args)
        {
            formattedArgs.add(replaceStrings(arg));
        }
        return formattedArgs;
    }


    /**
     * Translates a single variable.  Handles both $foo.bar and ${foo.bar} notation.
     *
     * @param arg The string to translate
     * @return some data model value, or NO_RESULT_SUBSTITUTION ("N/A") if not found.
     */
    public String formatVariable(String arg)
    {
        // Only the first '$' is handled. Later variables in the same string come back verbatim as
        // part of the ending section.
        int dollarLocation = arg.indexOf('$');
        if (dollarLocation >= 0)
        {
            String beginningSection = arg.substring(0, dollarLocation);
            String middleSection = arg.substring(dollarLocation);
            String endingSection = "";

            // look for closing bracket, but never at characters 0 and 1
            int variableEnd = middleSection.indexOf('}', 2);
            // Trailing text is split off only for the braced form. For example, with review ID 42,
            // "Review ${review.id}!" gives "Review 42!". For "$review.id, more", everything from
            // the dollar sign on is taken as the key, so "id, more" is looked up and yields "N/A".
            if (middleSection.charAt(1) == '{' && variableEnd != -1)
            {
                // split the string again and set endingSection
                endingSection = middleSection.substring(variableEnd + 1);
                middleSection = middleSection.substring(0, variableEnd + 1);
            }

            // Unbraced input passes through unchanged, and "${review.id}" becomes "$review.id", so
            // both notations reach the same prefix tests.
            middleSection = stripBrackets(middleSection);

            // middleSection contains exactly the valid argument
            if (middleSection.startsWith("$review."))
            {
                // Each substring offset equals its prefix length: 8 for "$review.", 6 for
                // "$user.", 7 for "$files.", 12 for "$changelist.", 8 for "$defect.", 6 for
                // "$role." and 7 for "$actor.". Changing a prefix means changing its offset.
                return beginningSection
                        + formatReview(middleSection.substring(8), getReview())
                        + endingSection;
            }
            else if (middleSection.startsWith("$user."))
            {
                return beginningSection
                        + formatUser(middleSection.substring(6), getUser())
                        + endingSection;
            }
            else if (middleSection.startsWith("$files."))
            {
                // "$files." and "$changelist." share one formatter, so every changelist field can
                // also be reached through "$files.".
                return beginningSection
                        + formatChangelist(middleSection.substring(7), getChangelist())
                        + endingSection;
            }
            else if (middleSection.startsWith("$changelist."))
            {
                return beginningSection
                        + formatChangelist(middleSection.substring(12), getChangelist())
                        + endingSection;
            }
            else if (middleSection.startsWith("$defect."))
            {
                return beginningSection
                        + formatDefect(middleSection.substring(8), getDefect())
                        + endingSection;
            }
            else if (middleSection.startsWith("$role."))
            {
                return beginningSection
                        + formatRole(middleSection.substring(6), getRole())
                        + endingSection;
            }
            else if (middleSection.startsWith("$actor."))
            {
                return beginningSection
                        + formatUser(middleSection.substring(7), getActor())
                        + endingSection;
            }
            // An unknown prefix returns a bare "N/A" and drops the surrounding text. A known
            // prefix with an unknown field keeps the surrounding text.
            return NO_RESULT_SUBSTITUTION;
        }
        else
        {
            //Pass through non-replacements, just for convenience
            return arg;
        }
    }

    /**
     * Convenience method to convert the defects in the current review to a string representation.
     *
     * @return a string displaying the defects in human-readable format.
     */
    public static String convertDefects(Review review)
    {
        //Overall statistics
        String defectLabelSingularCapitalized =
                WordUtils.capitalize(review.getEngine().getSystemGlobals().getDefectLabelSingular());
        // Both labels come from system globals and are capitalized, so the headings follow the
        // configured terminology.
        String defectsLabelPluralCapitalized =
                WordUtils.capitalize(review.getEngine().getSystemGlobals().getDefectsLabelPlural());
        int totalDefects = 0;
        int defectsOpen = 0, defectsFixed = 0, defectsExternal = 0;

        //Build the log
        StringBuilder output = new StringBuilder(300);
        for (Defect currentDefect : review.getDefects())
        {
            //Add defect ID
            output.append(currentDefect.getId().toString());
            output.append('\t');

            //Check the defect's status
            totalDefects++;
            // Fixed takes precedence over external: a defect marked both is counted and shown only
            // as fixed.
            if (currentDefect.isMarkedFixed())
            {
                defectsFixed++;
                output.append("Status: Fixed\n");
            }
            else if (currentDefect.isMarkedExternal())
            {
                defectsExternal++;
                output.append("Status: External\n");
            }
            else
            {
                defectsOpen++;
                output.append("Status: Open\n");
            }

            //Defect Metrics
            output.append('\t');
            output.append(defectLabelSingularCapitalized + " Creator: ");
            output.append(DataModelStringReplacements.formatUser("name", currentDefect.getCreator()));

            // Only active fields are listed. Multiple values are joined with ", ", and a missing
            // value shows as empty.
            MetaDataObject metaData = currentDefect.getUserDefinedFields();
            List<MetaDataDescription> fields = metaData.getFields();

            output.append('\n');
            for (MetaDataDescription description : fields)
            {
                // only display active fields
                if (description.isActive())
                {
                    output.append('\t');
                    output.append(description.getTitle());
                    output.append(": ");
                    output.append(metaData.getDisplayString(description.getTitle(), "", ", "));
                    output.append('\n');
                }
            }

            // add defect text last since it can have multiple lines
            output.append("\tDescription: ");
            output.append(currentDefect.getText());
            output.append('\n');

        }
        // The counts are known only after the loop, so the summary line is prepended here. For
        // example, one open and two fixed defects give "3 Total <plural label>: 1 Open; 2 Fixed; 0
        // External." followed by the per-defect entries. A review without defects gives only the
        // summary line, with zeros.
        return totalDefects + " Total " + defectsLabelPluralCapitalized + ": " + defectsOpen + " Open; " + defectsFixed
                + " Fixed; " + defectsExternal + " External.\n" + output.toString();
    }

    /**
     * Convenience method - if the given string has brackets (i.e. starting with ${ and ending with }),
     * the brackets are removed and a $ is added.  Otherwise, the string is returned unchanged.
     */
    static String stripBrackets(String arg)
    {
        if (arg == null)
        {
            return null;
        }
        // The length must exceed 3, the size of "${}", so an empty name is left alone. For
        // example, "${review.id}" becomes "$review.id".
        if (arg.length() > 3 && arg.charAt(1) == '{' && arg.charAt(arg.length() - 1) == '}')
        {
            arg = '$' + arg.substring(2, arg.length() - 1);
        }
        return arg;
    }


    /**
     * Formats review-specific data as a String.
     */
    private String formatReview(String arg, Review review)
    {
        if (review == null)
        {
            return NO_RESULT_SUBSTITUTION;
        }
        if ("id".equals(arg))
        {
            return review.getId().toString();
        }
        if ("title".equals(arg))
        {
            return review.getTitle();
        }
        if ("changesummary".equals(arg))
        {
            return getReviewChangeSummary(review);
        }
        if ("shortchangesummary".equals(arg))
        {
            return getShortChangeSummary(review.getMostRecentVersions());
        }
        if ("workflow".equals(arg))
        {
            return review.getTemplate().getName();
        }
        if ("phase".equals(arg))
        {
            return review.getPhase().getName();
        }
        if ("phase.previous".equals(arg))
        {
            return previousPhase == null ? NO_RESULT_SUBSTITUTION : previousPhase.getName();
        }
        if ("datecreated".equals(arg))
        {
            // Because getUser() falls back to the defect or review creator, that person's display
            // format is used even when no user was given. UTC is used only when getUser() finds no
            // one.
            return getUser() == null ? // in case getUser is null we should return creation date in UTC timezone
                    UtcDateUtils.getUTCString(review.getCreationDate()) : getUser().getDisplayDate(review.getCreationDate());
        }
        if ("deadline".equals(arg))
        {
            // getUser() may be null here and is passed on as is.
            return review.getLongDeadlineDescription(getUser());
        }
        if ("defectlog".equals(arg))
        {
            return convertDefects(review);
        }
        if (arg.startsWith("creator."))
        {
            return formatUser(arg.substring(8), review.getCreator());
        }
        if (arg.startsWith("author."))
        {
            // The first author in assignment order wins. With no author assignment, the loop ends
            // without returning and control falls to the final "N/A", because the else-if branches
            // below are skipped for "author." arguments.
            List<Assignment> assignments = review.getAssignments();
            for (Assignment a : assignments)
                if (a.getRole().isAuthor())
                {
                    return formatUser(arg.substring(7), a.getUser());
                }
        }
        else if (arg.startsWith("group."))
        {
            return formatGroup(arg.substring(6), review.getGroup());
        }
        else if (arg.startsWith("participants."))
        {
            return formatAssignments(arg.substring(13), review.getAssignments());
        }
        else if (arg.startsWith("custom."))
        {
            return formatMetaData(arg.substring(7), review.getUserDefinedFields());
        }
        return NO_RESULT_SUBSTITUTION;
    }

    /**
     * Returns a fully formatted change summary for a review.
     *
     * @return A human-readable summary of all versions in the Review.
     */
    private static String getReviewChangeSummary(Review review)
    {
        List<Version> versions = review.getMostRecentVersions();
        // Versions are sorted by path before the empty check. An empty list returns "no changes"
        // rather than a zero summary.
        Collections.sort(versions, Version.getComparatorByPath());
        if (versions.size() == 0)
        {
            return "no changes";
        }
        StringBuilder result = new StringBuilder();
        for (Version version : versions)
        {
            String metricString;
            IFileMetrics metrics = version.getMetrics();
            if (metrics != null)
            {
                metricString = "(+" + metrics.getLinesAdded() +
                        ", *" + metrics.getLinesModified() +
                        ", -" + metrics.getLinesRemoved() + ")";
            }
            else
            {
                metricString = "(metrics not available)";
            }

            // Each line looks like "src/A.java (+10, *2, -3)". Versions without metrics still get
            // a line, but add nothing to the totals.
            result.append(version.getFilePath()).append(' ').append(metricString).append('\n');
        }

        // The overall line comes before the per-file lines. For example, files with (+10, *2, -3)
        // and (+1, *0, -4) give "Overall - (+11, *2, -7)".
        String overall = "Overall - " + getShortChangeSummary(versions) + "\n";
        return overall + result.toString();
    }

    /**
     * Returns a one-line summary of all metrics in the given list of Versions.
     * Versions without metrics are skipped.
     */
    private static String getShortChangeSummary(List<Version> versions)
    {
        int totalAdd = 0;
        int totalMod = 0;
        int totalDel = 0;
        for (Version version : versions)
        {
            IFileMetrics m = version.getMetrics();
            // Versions without metrics are skipped, so an empty list, or one where no version has
            // metrics, gives "(+0, *0, -0)".
            if (m == null)
            {
                continue;
            }
            totalAdd += m.getLinesAdded();
            totalMod += m.getLinesModified();
            totalDel += m.getLinesRemoved();
        }
        return "(+" + totalAdd + ", *" + totalMod + ", -" + totalDel + ')';
    }


    /**
     * Formats user-specific data as a String.
     */
    private static String formatUser(String arg, User user)
    {
        // A missing user and an unrecognized field both give "N/A".
        if (user == null)
        {
            return NO_RESULT_SUBSTITUTION;
        }
        if ("id".equals(arg))
        {
            return user.getId().toString();
        }
        if ("login".equals(arg))
        {
            return user.getLogin();
        }
        if ("name".equals(arg))
        {
            return user.getDisplayName();
        }
        if ("email".equals(arg))
        {
            return user.getEmail();
        }
        if ("phone".equals(arg))
        {
            return user.getPhone();
        }
        return NO_RESULT_SUBSTITUTION;
    }

    /**
     * Formats group-specific data as a String.
     */
    private static String formatGroup(String arg, GroupDescription group)
    {
        if (group == null)
        {
            return NO_RESULT_SUBSTITUTION;
        }
        if ("title".equals(arg))
        {
            return group.getTitle();
        }
        if ("guid".equals(arg))
        {
            return group.getGuid();
        }
        return NO_RESULT_SUBSTITUTION;
    }

    /**
     * Formats review participants as a String.  Participants
     * are listed as role1: User1, role2: User2, etc., where the
     * role name and user name/login names are controlled by arg.
     */
    private static String formatAssignments(String arg, List<Assignment> assigns)
    {
        if (assigns == null)
        {
            return NO_RESULT_SUBSTITUTION;
        }

        // The capacity is an estimate of about 100 characters per participant.
        StringBuilder participantBuilder = new StringBuilder(assigns.size() * 100);
        for (Assignment a : assigns)
        {
            // The separator goes only between entries. Each entry appends either ": " or an "N/A"
            // text, so a non-empty builder means an entry came before. An empty list gives "".
            if (participantBuilder.length() > 0)
            {
                participantBuilder.append(ASSIGNMENT_SEPARATOR);
            }
            formatAssignment(participantBuilder, arg, a);
        }
        return participantBuilder.toString();
    }

    private static void formatAssignment(StringBuilder accumulator, String arg, Assignment assign)
    {
        // A null entry in the list shows as "N/A" in its place.
        if (assign == null)
        {
            accumulator.append(NO_RESULT_SUBSTITUTION);
        }
        else if ("rolename".equals(arg))
        {
            accumulator.append(assign.getRole().getDisplayName()).append(
                    ": ").append(assign.getUser().getDisplayName());
        }
        else if ("rolelogin".equals(arg))
        {
            accumulator.append(assign.getRole().getDisplayName()).append(
                    ": ").append(assign.getUser().getLogin());
        }
        else
        {
            // An unknown field is reported inline for every participant rather than once, e.g.
            // "N/A: unrecognized participant field: x, N/A: unrecognized participant field: x".
            accumulator.append(NO_RESULT_SUBSTITUTION + ": unrecognized participant field: " + arg);
        }
    }

    /**
     * Formats changelist-specific data as a String.
     */
    private static String formatChangelist(String arg, Changelist changelist)
    {
        if (changelist == null)
        {
            return NO_RESULT_SUBSTITUTION;
        }
        if ("id".equals(arg))
        {
            return changelist.getId().toString();
        }
        else if ("scmid".equals(arg))
        {
            return changelist.getScmIdentifier();
        }
        else if ("author".equals(arg))
        {
            return changelist.getAuthor();
        }
        else if ("comment".equals(arg))
        {
            return changelist.getComment();
        }
        else if ("date".equals(arg))
        {
            return changelist.getDate().toLocaleString();
        }
        else if ("numfiles".equals(arg))
        {
            return String.valueOf(changelist.getVersions().size());
        }
        else if ("paths".equals(arg))
        {
            //Build a list of pipe-separated paths
            List<Version> versions = changelist.getVersions();
            // Paths are joined by '|', with none before the first or after the last. A changelist
            // without versions gives "".
            StringBuilder result = new StringBuilder(versions.size() * 150);
            for (Version v : versions)
            {
                if (result.length() > 0)
                {
                    result.append('|');
                }
                result.append(v.getFilePath());
            }
            return result.toString();
        }
        return NO_RESULT_SUBSTITUTION;
    }

    /**
     * Formats defect-specific data as a String.
     */
    private static String formatDefect(String arg, Defect defect)
    {
        if (defect == null)
        {
            return NO_RESULT_SUBSTITUTION;
        }
        if ("id".equals(arg))
        {
            return defect.getId().toString();
        }
        else if (arg.startsWith("creator."))
        {
            return formatUser(arg.substring(8), defect.getCreator());
        }
        else if ("file".equals(arg))
        {
            // A defect on the whole review has no version and gives an empty string, not "N/A".
            return (defect.getVersion() == null) ? "" :
                    defect.getVersion().getFilePath();
        }
        else if ("line".equals(arg))
        {
            return defect.getLocator().toString();
        }
        else if ("text".equals(arg))
        {
            return defect.getText();
        }
        else if ("isfixed".equals(arg))
        {
            return Boolean.toString(defect.isMarkedFixed());
        }
        else if ("isexternal".equals(arg))
        {
            return Boolean.toString(defect.isMarkedExternal());
        }
        else if ("externalname".equals(arg))
        {
            // A missing external name gives "" rather than null.
            return StringUtils.defaultString(defect.getExternalName());
        }
        else if (arg.startsWith("custom."))
        {
            return formatMetaData(arg.substring(7), defect.getUserDefinedFields());
        }
        return NO_RESULT_SUBSTITUTION;
    }


    /**
     * Formats role data as a String.
     */
    private static String formatRole(String arg, Role role)
    {
        if (role == null)
        {
            return NO_RESULT_SUBSTITUTION;
        }
        if ("title".equals(arg))
        {
            return role.getDisplayName();
        }
        if ("description".equals(arg))
        {
            return role.getDescription();
        }
        return NO_RESULT_SUBSTITUTION;
    }

    /**
     * Formats {@link MetaDataObject} data as a String.
     */
    private static String formatMetaData(String arg, MetaDataObject data)
    {
        if (data == null)
        {
            // When there are no custom fields, an error text is returned instead of "N/A", so the
            // problem shows up in the substituted output.
            return "ERROR: No custom fields are defined.";
        }
        // An unknown title yields an error that lists every defined field title.
        if (data.getField(arg) == null)
        {
            //Invalid custom field, report error
            StringBuilder err = new StringBuilder(1000);
            err.append("ERROR: Custom field `").append(arg).append("` is invalid.  Valid fields are: ");
            // Remembering the prefix length lets ", " go only between titles.
            int prefixLength = err.length();
            List<MetaDataDescription> fields = data.getFields();
            for (MetaDataDescription field : fields)
            {
                if (err.length() > prefixLength)
                {
                    err.append(", ");
                }
                err.append(field.getTitle());
            }
            return err.toString();
        }
        else
        {
            // A field without a value shows "N/A". Several values are joined by "," with no space,
            // unlike the ", " used in convertDefects.
            return data.getDisplayString(arg, NO_RESULT_SUBSTITUTION, ",");
        }
    }
}
