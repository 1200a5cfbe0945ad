/*
 * Serializes the review data model as nested XML through the inherited element, attribute and
 * content calls. Each print method opens an element named by its caller, writes attributes, then
 * content or child elements, and closes it; a null object still yields an empty element.
 * printReviewDeep drives most of the others: it reads one engine summary and the review's
 * conversation set, then writes general info, custom fields, metrics, participants, artifacts,
 * defects and conversations in that order, using the private counters for per-user and per-version
 * totals. printElementEnd takes no name, so every start must be matched by one end in strict
 * nesting order.
 */
package com.welvitro.ccollab;

import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Conversation;
import com.welvitro.ccollab.datamodel.ConversationSet;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IDropDownItem;
import com.welvitro.ccollab.datamodel.IEngineObject;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.Phase;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.io.XmlWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Iterator;

/** Extension of XmlWriter with convenience methods for
 * writing our data model objects
 */
public class DataModelObjectXmlWriter extends XmlWriter
{

    public DataModelObjectXmlWriter( Writer writer )
    {
        super( writer );
    }

    public DataModelObjectXmlWriter( OutputStream outputStream )
    {
        super( outputStream );
    }

    public void printObjectId( String name, IEngineObject obj ) throws IOException
    {
        // Writes the id as a whole-number element with no attributes.
        printElementWhole(name, obj.getId().intValue());
    }

    public void printUser( String name, User user ) throws IOException
    {
        // The element is opened before the null check so a missing user still leaves an empty
        // placeholder element.
        printElementStart(name);
        if (user != null)
        {
            printAttribute("userId", user.getId().toString());
            printAttribute("userLogin", user.getLogin());
            printAttribute("userEmail", user.getEmail());
            printContent(user.getDisplayName());
        }
        printElementEnd();
    }

    public void printReviewDeep( String name, Review review ) throws IOException
    {
        printElementStart(name);
        if (review != null)
        {
            printAttribute("reviewId", review.getId().toString());

            // One summary supplies the metrics, the assignment list with its parallel man-hour
            // array, and the defects written at the end.
            Engine.ReviewSummary summary = review.getEngine().reviewGetSummary(review);
            // This set is only used for the per-artifact comment and defect counts below.
            ConversationSet conversations = review.getConversations(true);

            // -- General info
            printElementStart( "general" );
            printElementWhole( "reviewId", review.getId().intValue() );
            printElementWhole( "title", review.getTitle() );
            printUser( "creator", review.getCreator() );
            printElementWhole( "creationDate", review.getCreationDate());
            printPhase( "phase", review.getPhase());
            printElementWhole( "template", review.getTemplate().getName());
            printElementEnd();

            // Custom fields
            printMetaData( "custom-review-fields", review.getUserDefinedFields() );

            printElementStart( "metrics" );
            printElementDuration( "wall-clock-time", summary.getWallClockDurationMs() );
            printElementDuration( "total-person-time", summary.getTotalActivityMs());
            printElementWhole( "num-files", summary.getNumCurrentVersions());
            printElementWhole( "num-changelists", summary.getNumCurrentChangelists());
            // Only human comments not flagged as defects count here, while num-defects counts
            // every defect of the review.
            printElementWhole( "num-comments", getNumComments( review.getComments() ));
            printElementWhole( "num-defects", review.getDefects().length );
            printElementWhole( "kloc-total", summary.getLocTotal());
            printElementWhole( "kloc-changed", summary.getLocChanged());
            printElementWhole( "defects-per-kloc-total", summary.getDefectsPerKLocTotal());
            printElementWhole( "defects-per-kloc-changed", summary.getDefectsPerKLocChanged());
            printElementWhole( "defects-per-man-hour", summary.getDefectsPerManHour());
            printElementWhole( "kloc-per-man-hour", summary.getKLocChangedPerManHour());
            printElementEnd();
            
            // Participants
            printElementStart( "participants" );

            // Assignments and getManMsByAssignment() are read as parallel arrays, so index i must
            // refer to the same participant in both.
            Assignment[] asses = summary.getAssignments();
            for (int i = 0; i < asses.length; i++)
            {
                Assignment ass = asses[i];
                User user = ass.getUser();
                printElementStart("participant");

                printAttribute( "userId", user.getId().toString());
                printElementWhole( "name", user.getDisplayName());
                printElementWhole( "login", user.getLogin());
                printElementWhole( "email", user.getEmail());
                printElementWhole( "role", ass.getRole().getDisplayName());
                printElementDuration( "man-hours", summary.getManMsByAssignment()[i]);

                // Each participant rescans the full comment and defect arrays, matching on creator
                // equality.
                printElementWhole( "num-comments", getNumCommentsByUser( review.getComments(), user ));
                printElementWhole( "num-defects", getNumDefectsByUser( review.getDefects(), user ));
                printElementEnd(); // participant
            }
            printElementEnd(); // participants

            // Artifacts
            printElementStart( "artifacts" );
            // Only the latest version of each file is listed; its predecessor is reached through
            // getPreviousVersion.
            Version[] versions = review.getMostRecentVersions();
            for (int v = 0; v < versions.length; v++)
            {
                Version curr = versions[v];
                Version prev = curr.getPreviousVersion();

                printElementStart("artifact");
                printAttribute( "versionId", curr.getId().toString() );
                printElementWhole( "path", curr.getFilePath() );
                printElementWhole( "md5sum", curr.getContentMD5() );
                printElementWhole( "change-type", curr.getChangeType().toString() );
                // Versions in local changelists get no scmVersion element.
                if (!curr.getChangelist().isLocal())
                    printElementWhole( "scmVersion", curr.getScmVersion() );
                // A version with no predecessor gets no prev-* elements at all.
                if (prev != null)
                {
                    printElementWhole( "prev-path", prev.getFilePath() );
                    printElementWhole( "prev-md5sum", prev.getContentMD5() );
                    printElementWhole( "prev-change-type", prev.getChangeType().toString() );
                    if (!prev.getChangelist().isLocal())
                        printElementWhole( "prev-scmVersion", prev.getScmVersion() );
                }
                printElementWhole( "num-comments", getNumCommentsByVersion( conversations, curr ));
                printElementWhole( "num-defects", getNumDefectsByVersion( conversations, curr ));
                printElementEnd(); // artifact
            }
            printElementEnd(); // artifacts

            // Defects are taken from the summary here, not from review.getDefects() used for the
            // metric count.
            printDefects( "defects", summary.getDefects() );

            printConversations( "conversations", review.getConversations( true ));
        }
        printElementEnd(); // review
    }

    public void printDefect( String name, Defect defect ) throws IOException
    {
        printElementStart(name);
        if (defect != null)
        {
            // The id appears twice, as an attribute and as a child element.
            printAttribute( "defectId", defect.getId().toString() );
            printElementWhole( "defectId", defect.getId().intValue() );
            printUser( "creator", defect.getCreator() );
            printElementWhole( "creationDate", defect.getCreationDate() );
            printElementWhole( "status", defect.isMarkedFixed() ? "fixed" : "open" );
            printVersion( "file", defect.getVersion() );
            printElementWhole( "line", defect.getLineNumber() == null || defect.getLineNumber().intValue() <= 0 ? "" : defect.getLineNumber().toString() );
            printElementWhole( "text", defect.getText() );
            printMetaData( "custom-defect-fields", defect.getUserDefinedFields() );
        }
        printElementEnd();
    }

    public void printDefects( String name, Defect[] defects ) throws IOException
    {
        printElementStart(name);
        for (int d = 0; d < defects.length; d++)
            printDefect( "defect", defects[d] );
        printElementEnd();
    }

    public void printConversation( String name, Conversation c ) throws IOException
    {
        printElementStart(name);
        if (c != null)
        {
            // Attributes
            String versionIdString = c.getVersion() == null ? "" : c.getVersion().getId().toString();
            String versionPathString = c.getVersion() == null ? "" : c.getVersion().getFilePath();
            String lineNumberString = c.getLineNumber() == null || c.getLineNumber().intValue() <= 0 ? "" : c.getLineNumber().toString();
            Comment[] comments = c.getComments();
            Defect[] defects = c.getDefects();

            printAttribute( "file-version", versionIdString );
            printAttribute( "file-path", versionPathString );
            printAttribute( "line-number", lineNumberString );
            // Counts go out as attributes because they must precede the comments and defects child
            // elements.
            printAttribute( "num-comments", comments.length );
            printAttribute( "num-defects", defects.length );

            printElementStart( "comments" );
            for (int k = 0; k < comments.length; k++)
            {
                Comment comment = comments[k];
                printElementStart("comment");
                printAttribute( "created-on", comment.getCreationDate() );
                printAttribute( "creator", comment.getCreator().getLogin() );
                // auto is the inverse of isHumanComment, so a human-written comment gets
                // auto="false".
                printAttribute( "auto", Boolean.valueOf( !comment.isHumanComment() ).toString());
                printContent(comment.getText());
                printElementEnd();
            }
            printElementEnd();

            printElementStart( "defects" );
            for (int k = 0; k < defects.length; k++)
            {
                printElementStart("conversation-defect");
                // Only the defect id is referenced here; the full defect is written in the
                // review's defects section.
                printAttribute( "defect-id", defects[k].getId().intValue());
                printElementEnd();
            }
            printElementEnd();
        }
        printElementEnd();
    }

    public void printConversations( String name, ConversationSet conversationSet ) throws IOException
    {
        // The array is read before the element opens, and each entry becomes a conversation
        // element.
        Conversation[] convs = conversationSet.getConversations();
        printElementStart(name);
        for (int c = 0; c < convs.length; c++)
            printConversation( "conversation", convs[c] );
        printElementEnd();
    }

    public void printVersion( String name, Version version ) throws IOException
    {
        printElementStart(name);
        if (version != null)
        {
            printAttribute( "versionId", version.getId().toString());
            // versionScm is written only for versions outside local changelists, as in the
            // artifacts section.
            if (!version.getChangelist().isLocal())
                printAttribute( "versionScm", version.getScmVersion() );
            printContent(version.getFilePath());
        }
        printElementEnd();
    }

    public void printPhase( String name, Phase phase ) throws IOException
    {
        printElementStart(name);
        if (phase != null)
        {
            printAttribute( "phaseId", phase.getId().toString());
            printContent(phase.getName());
        }
        printElementEnd();
    }

    public void printMetaData( String name, MetaDataObject metaData ) throws IOException
    {
        printElementStart(name);
        // Each key becomes a child element named by getXmlIdentifier, so two keys that normalize
        // to the same name produce sibling elements with equal names.
        for( Iterator iterKeys = metaData.getKeys().iterator(); iterKeys.hasNext(); )
        {
            String key = (String)iterKeys.next();
            MetaDataDescription field = metaData.getField( key );
            printElementStart( getXmlIdentifier( key ));
            printAttribute( "title", field.getTitle());
            // Selection fields show the chosen item's display name, or "N/A" when nothing is
            // selected; every other type is written as its string value.
            if (field.getType().equals(MetaDataDescription.TYPE_SELECTION))
            {
                IDropDownItem item = metaData.getSelectItem( key );
				if (item == null)
					printContent("N/A");
				else
	                printContent(item.getDisplayName());
            }
            else
                printContent(metaData.getString( key ));
            printElementEnd();
        }
        printElementEnd();
    }

    /**
     * Writes the raw milliseconds as the ms attribute and hh:mm:ss as content.
     */
    public void printElementDuration( String elementName, long ms ) throws IOException
    {
        printElementStart(elementName);
        printAttribute( "ms", String.valueOf( ms ));
        // Integer division drops leftover milliseconds; for example 3,725,000 ms becomes 3725 s,
        // giving seconds 5, then 62 min giving minutes 2, then hours 1.
        ms /= 1000;
        Long seconds = new Long( ms % 60 );
        ms /= 60;
        Long minutes = new Long( ms % 60 );
        ms /= 60;
        // Hours are not wrapped at 24, so 90,000,000 ms formats as "25:00:00".
        Long hours = new Long( ms );
        // The 00 pattern pads to at least two digits, so the example above prints "01:02:05".
        printContent(MessageFormat.format("{0,number,00}:{1,number,00}:{2,number,00}", hours, minutes, seconds));
        printElementEnd();
    }

    /** Counts the number of comment items that were submitted directly by human users
     */
    private static int getNumComments( Comment[] comments )
    {
        // Comments flagged as defects are excluded even when a person wrote them.
        int count = 0;
        for (int c = 0; c < comments.length; c++)
            if (comments[c].isHumanComment() && !comments[c].isDefect())
                count++;
        return count;
    }

    /** Counts the number of comment items that were submitted directly by the given user
     */
    private static int getNumCommentsByUser( Comment[] comments, User user )
    {
        // Besides being human and not a defect, the comment's creator must equal the given user.
        int count = 0;
        for (int c = 0; c < comments.length; c++)
            if (comments[c].getCreator().equals( user ) && comments[c].isHumanComment() && !comments[c].isDefect())
                count++;
        return count;
    }

    /**
     * Counts every defect whose creator equals the user, whether fixed or open.
     */
    private static int getNumDefectsByUser( Defect[] defects, User user )
    {
        int count = 0;
        for (int c = 0; c < defects.length; c++)
            if (defects[c].getCreator().equals( user ))
                count++;
        return count;
    }

    private static int getNumCommentsByVersion( ConversationSet conversations, Version version )
    {
        int count = 0;
        // Calling equals on the version means conversations with a null version simply never
        // match.
        Conversation[] conv = conversations.getConversations();
        for (int c = 0; c < conv.length; c++)
        {
            if (version.equals(conv[c].getVersion()))
            {
                Comment[] comments = conv[c].getComments();
                // Within a matching conversation, only human comments not flagged as defects are
                // added.
                for (int m = 0; m < comments.length; m++)
                    if (comments[m].isHumanComment() && !comments[m].isDefect())
                        count++;
            }
        }
        return count;
    }

    private static int getNumDefectsByVersion( ConversationSet conversations, Version version )
    {
        int count = 0;
        Conversation[] conv = conversations.getConversations();
        for (int c = 0; c < conv.length; c++)
        {
            if (version.equals(conv[c].getVersion()))
                count += conv[c].getDefects().length;
        }
        return count;
    }

    /**
     * Lowercases the name, skips leading characters until the first letter, and replaces each
     * later non-letter, non-digit with '-'; for example "1st Review Date" drops '1' and yields
     * "st-review-date".
     */
    static String getXmlIdentifier( String name )
    {
        // The input length is an upper bound on the output length, since each character adds at
        // most one.
        StringBuffer result = new StringBuffer( name.length() );
        for (int k = 0; k < name.length(); k++)
        {
            char ch = Character.toLowerCase( name.charAt( k ) );
            if (result.length() == 0)
            {
                if (Character.isLetter(ch))
                    result.append(ch);
            }
            else if (Character.isLetterOrDigit(ch))
                result.append(ch);
            else
                result.append('-');
        }
        // A name with no letter at all, such as "123" or "", falls back to "unknown".
        if (result.length() == 0)
            return "unknown";
        else
            return result.toString();
    }
}
