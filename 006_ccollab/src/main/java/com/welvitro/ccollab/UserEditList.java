/*
 * Keeps an in-memory list of text lines that the user edits in an external text editor, and uses
 * it to let the user edit a changeset's file list. Reading a file strips everything from "###"
 * onward and drops lines that end up blank, so comment-only lines vanish on reload. editChangelist
 * writes one line per file revision, opens the editor, reloads the saved file, splits each line
 * into tokens and builds a new changeset from them. All instance methods share the single list
 * field; reset replaces it, and editAndReload calls reset before reading the edited file back.
 */
package com.welvitro.ccollab;

import com.welvitro.io.AutoEncodingDetectingReader;
import com.welvitro.scm2.IScmClientConfiguration;
import com.welvitro.scm2.IScmFileRevision;
import com.welvitro.scm2.IScmLocalCheckout;
import com.welvitro.scm2.ScmChangeset;
import com.welvitro.scm2.ScmCommunicationException;
import com.welvitro.scm2.ScmProcessingException;
import com.welvitro.util.PathUtils;
import com.welvitro.util.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Manages a text file in a simple format which contains lines of text.
 * Intended to be edited by the user in a text editor.
 */
public class UserEditList
{
    private static final String COMMENT = "###";

    /**
     * Raw list whose elements are always Strings; a new list is assigned by every reset call.
     */
    private ArrayList list;

    public UserEditList ()
    {
        reset();
    }

    public final void reset()
    {
        list = new ArrayList();
    }

    public void readFile (File inputFile)
            throws FileNotFoundException, IOException
    {
        // FileReader decodes with the platform default charset.
        BufferedReader reader = new BufferedReader(new FileReader(inputFile));

        try
        {
            readLines(reader);
        }
        finally
        {
            reader.close();
        }
    }

    public void readStdin()
            throws FileNotFoundException, IOException
    {
        BufferedReader reader = new BufferedReader(AutoEncodingDetectingReader.createReader(System.in));

        try
        {
            readLines(reader);
        }
        finally
        {
            reader.close();
        }
    }

    private void readLines (BufferedReader reader)
            throws IOException
    {
        String line;

        // Each line is scrubbed before the emptiness test, so "  ### note" becomes "" and is
        // skipped.
        while ((line = reader.readLine()) != null)
        {
            line = scrub(line);

            if (!StringUtils.isEmpty(line))
            {
                list.add(line);
            }
        }
    }

    public void writeFile (File outputFile, IProgressMonitor monitor) throws FileNotFoundException, IOException
    {
        String[] lines = getLines();
        // One progress unit per line; done is reached only if every line was written without an
        // exception.
        monitor.beginTask("Writing edit list", lines.length);
        PrintWriter writer = new PrintWriter (new FileWriter (outputFile));
        try
        {
            for (int i = 0; i < lines.length; i++)
            {
                writer.println(lines[i]);
                monitor.worked(1);
            }
        }
        finally
        {
            writer.close();
        }
        monitor.done();
    }

    /**
     * The line is stored as given, not scrubbed, so comments added here are written out and only
     * stripped when the file is read back.
     */
    public void add (String line)
    {
        if (line != null)
        {
            list.add(line);
        }
    }

    public void add (String[] words)
    {
        if (!ArrayUtils.isEmpty(words))
        {
            // Words are joined with single spaces; an empty trailing word leaves a trailing space,
            // which scrub trims off on reload.
            list.add(StringUtils.join(words, ' '));
        }
    }

    public void addComment (String line)
    {
        // Produces a line holding only a comment, e.g. "### note", which readLines drops when the
        // file is read back.
        list.add(appendComment("", line));
    }

    /**
     * Adds a line, and appends a comment to it
     */
    public void addWithComment (String text, String commentText)
    {
        list.add(appendComment(text, commentText));
    }

    /**
     * Example: ("a.c 5", "note") gives "a.c   ### note" with the text first; ("", null) gives just
     * "###".
     */
    private static String appendComment (String text, String commentText)
    {
        StringBuffer line = new StringBuffer();

        if (!StringUtils.isEmpty(text))
        {
            line.append(text).append("   ");
        }

        line.append(UserEditList.COMMENT);

        if (!StringUtils.isEmpty(commentText))
        {
            line.append(' ').append(commentText);
        }

        return line.toString();
    }

    public String[] getLines()
    {
        // Returns a new String array holding the current lines in insertion order.
        return (String[]) list.toArray(list.toArray(new String[list.size()]));
    }

    public String[][] getLinesAsTokens()
    {
        String[] lines = getLines();
        String[][] tokenArray = new String[lines.length][];
        for (int i =  0; i < lines.length; i++)
        {
            // Tokenizing is left to Strings.parseStringTokens, so quoting written by
            // conditionalQuote in editChangelist is handled there.
            tokenArray[i] = Strings.parseStringTokens (lines[i]);
        }
        return tokenArray;
    }

    public void setLines (String[] lines)
    {
        // The old contents are discarded first; null elements in the input are skipped by
        // add(String).
        reset();
        if (!ArrayUtils.isEmpty(lines))
        {
            for (int i = 0; i < lines.length; i++)
            {
                add(lines[i]);
            }
        }
    }

    public void editAndReload(File editFile, final String taskDescription)
            throws IOException, FileNotFoundException
    {
        // The file is reloaded as soon as this call returns, so only edits saved by then are
        // picked up.
        CollabUtil.openTextEditor(editFile, true);

        reset();
        readFile(editFile);
    }

    public static ScmChangeset editChangelist (IScmClientConfiguration clientConfig, ScmChangeset changelist,
        IProgressMonitor monitor) throws ScmCommunicationException, ScmProcessingException
    {
        // 100 units in total: 50 for writing the temp file and 50 for loading the edited lines.
        monitor.beginTask("Edit file list", 100);

        IScmFileRevision versionsNewer[] = changelist.getNewerRevisions();
        if (versionsNewer.length == 0)
        {
            throw new ScmCommunicationException("Changelist is empty");
        }
        // Older revisions are read at the same index as newer ones, so both arrays must be at
        // least as long as versionsNewer; a null older entry becomes an empty third word.
        IScmFileRevision versionsOlder[] = changelist.getOlderRevisions();

        UserEditList editList = new UserEditList();
        for (int i = 0; i < versionsNewer.length; i++)
        {
            editList.add(new String[] {Strings.conditionalQuote(versionsNewer[i].getLocalPath()), versionsNewer[i].getVersionFull(),
                versionsOlder[i] == null ? "" : versionsOlder[i].getVersionFull()});
        }

        try
        {
            File tempFile = PathUtils.createTempFile("edit-list", ".txt");
            editList.writeFile(tempFile, new SubProgressMonitor(monitor, 50));

            editList.editAndReload (tempFile, "Opening text editor for modifying version list");
        }

        catch (Exception e)
        {
            // Any failure while creating, writing or editing the temp file ends up as this one
            // exception with a fixed message.
            throw new ScmProcessingException("Edit of file list not completed");
        }

        // Now read back how the user changed the versions list
        String[][] inputLines = editList.getLinesAsTokens();
        changelist = new ScmChangeset();
        IProgressMonitor loopMonitor = new SubProgressMonitor(monitor, 50);
        loopMonitor.beginTask("Loading versions", inputLines.length);

        IScmLocalCheckout scmFile = null;
        for (int i = 0; i < inputLines.length; i++)
        {
            String tokens[] = inputLines[i];
            // Lines without tokens are counted as done and skipped.
            if (tokens.length == 0)
            {
                loopMonitor.worked(1);
                continue;
            }
            File path = new File(tokens[0]);

            // Each line needs at least a path and a newer version; a third token, if present,
            // names the older version, and tokens after it are ignored.
            if (tokens.length == 1)
            {
                throw new ScmProcessingException(
                        "No versions given for path " + path.getPath() + ".  Lines in the edit list should contain a path and newer version name, and optionally a previous version name.");
            }
            // The path must name an existing regular file, checked against the local file system
            // before version control is consulted.
            if ((!path.exists()) || path.isDirectory())
            {
                throw new ScmCommunicationException("File does not exist: " + path.getAbsolutePath());
            }

            String version = tokens[1];
            String versionPrevious = tokens.length > 2 ? tokens[2] : null;

            scmFile = clientConfig.getLocalCheckout(path, new NullProgressMonitor());
            // A checkout without a server path is treated the same as no checkout at all.
            if (scmFile == null || scmFile.getServerPath() == null)
            {
                throw new ScmCommunicationException("File is not under version control: " + path.getAbsolutePath());
            }

            changelist.addRevisionsByName(scmFile, version, versionPrevious, new SubProgressMonitor(loopMonitor, 1));
        }
        loopMonitor.done();
        monitor.done();
        return changelist;
    }

    /**
     * Example: "  foo ### bar " is trimmed to "foo ### bar", "###" is found at index 4, and "foo"
     * is returned; null or empty input gives "".
     */
    private static String scrub (String line)
    {
        if (StringUtils.isEmpty(line))
        {
            return "";
        }

        line = line.trim();

        final int i = line.indexOf(COMMENT);
        return i < 0 ? line : line.substring(0, i).trim();
    }
}
