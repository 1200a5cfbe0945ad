package com.welvitro.ccollab.client.commands.diffs;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.CollabClientCorruptInstallationException;
import com.welvitro.util.PathUtils;
import com.welvitro.util.ShutdownHooks;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * Stand-in external diff program. Instead of computing differences, it records the two files it was
 * given, along with their "-L" labels, into a content file that the client reads back afterwards.
 */
public final class SmartBearDiffShim {
    /**
     * Whether we are running from the development script; determines which executable and which
     * arguments are used to launch the shim.
     */
    public static final boolean RUN_SHIM_FROM_DEVELOPMENT = SmartBearUtils.isRunningFromDevelopmentScript();

    /**
     * The command line option naming the file to which the shim appends its content records.
     */
    public static final String CONTENT_FILE_PATH_OPTION = "--smartbear-content-path";

    /**
     * Printed to standard output on success, so the consumer can find it among other output.
     */
    public static final String SHIM_DATA_STANDARD_OUTPUT_MARKER = "SMART BEAR SHIM DATA MARKER - 2a9bc38994b49339925ac0761b70cb9e";

    /**
     * Names of the shim executable per platform.
     */
    private static final String SHIM_UNIX_EXECUTABLE_NAME = "smartbear-diff-shim";
    private static final String SHIM_WINDOWS_EXECUTABLE_NAME = "smartbear-diff-shim.exe";
    private static final String SHIM_MACOSX_EXECUTABLE_NAME = SHIM_UNIX_EXECUTABLE_NAME;

    /**
     * Maximum length of a path label.
     */
    private static final int MAX_PATH_LENGTH = 1000;

    /**
     * Determine the path where the shim executable is installed.
     *
     * @return the shim executable
     * @throws CollabClientCorruptInstallationException if the installation directory or the executable
     *         cannot be found
     */
    public static File getShimExe() {
        // Locate our executable file so we can invoke it later
        File exe;
        // In development the bash shell is the executable; getShimArgs then supplies run.sh and
        // this class's name as the leading arguments.
        if (RUN_SHIM_FROM_DEVELOPMENT) {
            exe = new File(SmartBearUtils.getDevelopmentScriptBashShellPath());
        } else {
            File installDir = SmartBearUtils.getCollabInstallDir();
            if (installDir == null) {
                throw new CollabClientCorruptInstallationException("Cannot identify our installation directory");
            }

            if (SystemUtils.IS_OS_WINDOWS) {
                exe = new File(installDir, SHIM_WINDOWS_EXECUTABLE_NAME);
            } else if (SystemUtils.IS_OS_MAC_OSX) {
                exe = new File(installDir, SHIM_MACOSX_EXECUTABLE_NAME);
            } else {
                exe = new File(installDir, SHIM_UNIX_EXECUTABLE_NAME);
            }
        }

        // Checked at lookup time, so a missing executable fails here rather than when the process
        // is launched.
        if (!exe.isFile()) {
            throw new CollabClientCorruptInstallationException("Diff shim application is not installed; expected here: "
                    + exe);
        }
        return exe;
    }

    /**
     * Build command line arguments to pass to the shim executable.
     * @param shimResultTempFile Where we want the shim to write its data records.
     * @return List of arguments to pass to {@code Runtime.exec} or {@code ProcessBuilder}
     */
    public static List<String> getShimArgs(File shimResultTempFile) {
        ArrayList<String> args = new ArrayList<String>();
        if (RUN_SHIM_FROM_DEVELOPMENT) {
            args.add(PathUtils.canonicalize(new File(PathUtils.getDevelopmentProjectDirectory(), "../ccollab-cmdline/run.sh")));
            // Run this class's main through the development script without recompiling
            args.add("-nocompile");
            args.add(SmartBearDiffShim.class.getName());
        }

        args.add(CONTENT_FILE_PATH_OPTION);
        // Canonicalized so the path still names the same file if the shim runs in a different
        // working directory.
        args.add(PathUtils.canonicalize(shimResultTempFile));
        return args;
    }

    /**
     * Receives data from our shim about the joint file comparison.
     */
    public interface IShimVisitor {
        void visitHeader(long file0Length, long file1Length, String version0Path, String version1Path) throws CollabClientException;

        void visitFile(int index, long fileLength, String versionPath, InputStream is) throws IOException, CollabClientException;
    }

    /**
     * Reads one record as run writes it: two non-negative lengths, two labels, then both contents
     * back to back. The same stream is passed twice, so the visitor must consume exactly
     * fileLength bytes of file 0 before file 1 begins.
     */
    public static void visitShimOutput(InputStream dataFile, IShimVisitor visitor) throws IOException, CollabClientException {
        ObjectInputStream stream = new ObjectInputStream(dataFile);
        long length1 = stream.readLong();
        if (length1 < 0) {
            throw new IOException("Invalid header: expected file #1 length");
        }
        long length2 = stream.readLong();
        if (length2 < 0) {
            throw new IOException("Invalid header: expected file #2 length");
        }
        String path1 = stream.readUTF();
        String path2 = stream.readUTF();

        visitor.visitHeader(length1, length2, path1, path2);

        // Now hand each file back to the visitor; the stream is positioned at the start of the first
        // file's content, followed directly by the second file's content.
        visitor.visitFile(0, length1, path1, stream);
        visitor.visitFile(1, length2, path2, stream);
    }

    /**
     * Return status code for our mainline; 0 means good, otherwise bad.
     * @param args Command line arguments
     * @param out Standard data stream to client
     * @param err Standard error stream to client
     * @return 0 for success, 1 otherwise.
     */
    public int run(String[] args, PrintStream out, PrintStream err) throws IOException {
        processCommandLine(args);
        // Fewer than two existing files, or no content path, returns 1 without touching the output
        // file.
        boolean haveTwoFiles = prevFile != null && currFile != null;
        boolean haveOutputFile = outputDataFile != null;
        boolean haveError = !haveTwoFiles || !haveOutputFile;
        if (haveError) {
            if (!haveTwoFiles) {
                err.println("Couldn't identify the two local files to diff.");
            }
            if (!haveOutputFile) {
                err.println("Couldn't identify the content output file.");
            }
            err.println("Arguments:");
            err.println(Strings.getDebugString(args));
            return 1;
        }

        // Always append to the file, so we get to write multiple records
        FileOutputStream fileStream = new FileOutputStream(outputDataFile, true);
        ObjectOutputStream objOut = new ObjectOutputStream(fileStream);
        try {
            // Lengths are taken before the copies, and the reader relies on them to split the two
            // contents; a file changing in between would misalign the record.
            objOut.writeLong(prevFile.length());
            objOut.writeLong(currFile.length());
            // writeUTF rejects null, so a missing label is written as "". With labels capped at
            // 1000 characters and at most 3 bytes each in modified UTF-8, a label stays near 3000
            // bytes, below writeUTF's 65535-byte limit.
            objOut.writeUTF(StringUtils.defaultString(prevPath));
            objOut.writeUTF(StringUtils.defaultString(currPath));
            copyFileToStream(objOut, prevFile);
            copyFileToStream(objOut, currFile);
        } finally {
            IOUtils.closeQuietly(objOut);
        }

        // On success, write a known marker to the output so that the consumer can identify it.
        out.println(SHIM_DATA_STANDARD_OUTPUT_MARKER);

        return 0;
    }

    /**
     * JVM main
     * @param args Command line arguments
     */
    public static void main(String[] args) {
        // Starts at 1 so a thrown exception still ends with a nonzero exit.
        int exitStatus = 1;
        try {
            exitStatus = new SmartBearDiffShim().run(args, System.out, System.err);
        } catch (Throwable e) {
            e.printStackTrace(System.err);
        }
        // Run the shutdown hooks explicitly before exiting.
        ShutdownHooks.runAll();
        // Only call exit on failure; on success the JVM exits normally.
        if (exitStatus != 0) {
            System.exit(exitStatus);
        }
    }

    File prevFile;
    File currFile;

    File outputDataFile;

    /*
    * Labels given with -L for the previous and current files.
    */
    String prevPath;
    String currPath;

    void processCommandLine(String[] inputArgs) {
        for (int k = 0; k < inputArgs.length; ++k) {
            String arg = inputArgs[k];

            // An option given as the final argument has no value, so it falls through to tryFile
            // as a possible file name.
            boolean isLastArg = k + 1 == inputArgs.length;
            if ("-L".equals(arg) && !isLastArg) {
                setPathLabel(inputArgs[++k]);
            } else if (CONTENT_FILE_PATH_OPTION.equals(arg) && !isLastArg) {
                outputDataFile = new File(inputArgs[++k]);
            } else if (tryFile(arg)) {
                // Ok, we considered the value. Now we wait for the other value.
            }
        }
    }

    private boolean tryFile(String path) {
        // Consider this as the possible name of one of the regular files being compared.
        // First check if this file exists.
        if (StringUtils.isEmpty(path)) {
            return false;
        }

        // Cygwin-style paths are converted so such arguments resolve on Windows.
        File file = new File(PathUtils.convertCygwinToWindowsPath(path));
        if (!file.exists() || !file.isFile()) {
            return false;
        }

        // The first two existing regular files, in argument order, become prevFile and currFile;
        // any further ones are ignored.
        if (prevFile == null) {
            prevFile = file;
            return true;
        } else if (currFile == null) {
            currFile = file;
            return true;
        }
        return false;
    }

    private void setPathLabel(String givenPath) {
        // Keep only the part of the label before the first tab, and turn line breaks into spaces.
        String path = givenPath;

        // Example: "src/Main.java\trev 12" becomes "src/Main.java".
        int tabF = path.indexOf('\t');
        if (tabF >= 0) {
            path = path.substring(0, tabF);
        }

        // Each CR or LF becomes one space, so "a\r\nb" becomes "a  b" with two spaces.
        path = StringUtils.replaceChars(path, "\r\n", "  ");

        // Truncate overly long labels.
        path = PathUtils.limitPathToLength(path, MAX_PATH_LENGTH);

        // The first -L labels the previous file and the second the current one; later labels are
        // ignored.
        if (prevPath == null) {
            prevPath = path;
        } else if (currPath == null) {
            currPath = path;
        }
    }

    private static void copyFileToStream(OutputStream output, File srcFile) throws IOException {
        FileInputStream input = null;
        try {
            input = new FileInputStream(srcFile);
            IOUtils.copy(input, output);
        } finally {
            IOUtils.closeQuietly(input);
        }
    }
}
