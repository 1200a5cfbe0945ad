/*
 * Decorates another ICmdRunner so that each command's setup, I/O and exit code are written to the
 * debug log. run wraps the command in a DebugCmdWrapper, and the inner runner then drives that
 * wrapper as if it were the command. Its getters log what they return, with the environment and
 * arguments passed through the masker first. Each stream handler tees its pipe into a temp file
 * while forwarding the stream to the real command. handleExit then closes those files, logs their
 * contents as hex dumps, deletes them, and finally passes the exit code on. The stdin and stdout
 * dumps go through the masker before logging; the stderr dump does not.
 */
package com.welvitro.scm.cmd.impl;

import com.google.common.base.Function;
import com.google.common.io.Closeables;
import com.welvitro.scm.cmd.CmdException;
import com.welvitro.scm.cmd.ICmd;
import com.welvitro.scm.cmd.ICmdProcess;
import com.welvitro.scm.cmd.ICmdRunner;
import com.welvitro.scm.cmd.IPasswordMasker;
import com.welvitro.util.Hashing;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.TeeInputStream;
import org.apache.commons.io.output.TeeOutputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DebugCommandRunner implements ICmdRunner {
    private static final Log LOG = LogFactory.getLog(DebugCommandRunner.class);
    /**
     * This prefix marks each value that maskPassword has replaced.
     */
    final static String MASKED_TEXT = "HIDDEN: ";
    /**
     * This runner does the real process work.
     */
    private final ICmdRunner wrapped;
    private final IPasswordMasker masker;

    public DebugCommandRunner(ICmdRunner wrapped, IPasswordMasker masker) {
        this.wrapped = wrapped;
        this.masker = masker;
    }

    public void run(ICmd cmd) throws IOException, CmdException {
        wrapped.run(new DebugCmdWrapper(cmd, masker));
    }


    /**
     * A new wrapper is made for each run. The temp-file fields are set by the handleStd* methods
     * on the runner's I/O threads and read by handleExit, which CommandRunner calls only after
     * those threads have finished.
     */
    static class DebugCmdWrapper implements ICmd {

        /**
         * Counting starts at 1, so the first wrapper gets id 1. The id prefixes each log line,
         * which lets the output of overlapping commands be told apart.
         */
        private final static AtomicInteger counter = new AtomicInteger(1);
        /**
         * Random secret drawn once per JVM and never logged; it is mixed into every masked value.
         */
        private final static String MASK_SECRET = UUID.randomUUID().toString();
        private final int id = counter.getAndIncrement();
        private final ICmd cmd;
        private final IPasswordMasker masker;
        /**
         * The masker applies this function to the secret environment values and arguments it
         * picks. A value is replaced with MASKED_TEXT followed by the result of Hashing.getMD5
         * over MASK_SECRET plus the value.
         */
        private final Function<String, String> maskPassword = new Function<String, String>() {
            public String apply(String input) {
                // Within one run, a given value always yields the same masked text, so repeated
                // occurrences can be matched in the log without showing the value.
                return MASKED_TEXT + Hashing.getMD5((MASK_SECRET + input).getBytes());
            }
        };
        /**
         * The masker uses this to replace a whole debug stream with the Hashing.getMD5 text of
         * MASK_SECRET and the stream's contents.
         */
        private final IPasswordMasker.DebugStreamTransformer debugStreamTransformer = new IPasswordMasker.DebugStreamTransformer() {
            @Override
            public InputStream transform(InputStream debugStream) throws IOException {
                String hash = Hashing.getMD5(MASK_SECRET, debugStream);
                return new ByteArrayInputStream(hash.getBytes());
            }
        };
        /**
         * These are created in the handleStd* methods and set back to null by handleExit once the
         * dump is logged.
         */
        File stdoutFile, stderrFile, stdinFile;
        FileOutputStream stdoutFileStream, stderrFileStream, stdinFileStream;

        DebugCmdWrapper(ICmd cmd, IPasswordMasker masker) {
            this.cmd = cmd;
            this.masker = masker;
        }

        private void debug(String tag, Object val) {
            LOG.debug("" + this.id + " " + tag + ": " + val);
        }

        /**
         * Reads the stream in 16-byte rows and logs one hex line per row. length only sizes the
         * builder, at about four characters per byte. For example, 40 bytes give rows at offsets
         * 00000000, 00000010 and 00000020 holding 16, 16 and 8 bytes. The stream is closed in
         * every case.
         */
        private void debugStream(String tag, InputStream stream, int length) {
            final int MAXBYTES = 16;
            try {
                StringBuilder sb = new StringBuilder(4 * length);
                byte[] buf = new byte[MAXBYTES];
                int off = 0;
                int len;
                while ((len = readFully(buf, stream)) > 0) {
                    sb.append(hexDump(off, len, buf)).append('\n');
                    off += len;
                }
                LOG.debug("" + this.id + " contents of " + tag + ":\n" + sb);
            } catch (IOException e) {
                LOG.debug("error while logging " + tag, e);
            } finally {
                IOUtils.closeQuietly(stream);
            }
        }

        /**
         * The offset is left-padded to eight hex digits, so 32 becomes "20" and then "00000020".
         * Copying buf to len keeps a short last row from showing bytes left over from the row
         * before it.
         */
        private String hexDump(int off, int len, byte[] buf) {
            String offset = Integer.toHexString(off);
            offset = "00000000".substring(offset.length()) + offset;
            buf = Arrays.copyOf(buf, len);
            String hexVals = Hashing.getHexFromBytes(buf, " ", 8);

            return offset + " " + hexVals;
        }

        /**
         * read may return fewer bytes than asked, so the loop keeps reading. A result shorter than
         * buf.length therefore only means the stream has ended, and 0 means nothing was left.
         */
        private int readFully(byte[] buf, InputStream stream) throws IOException {
            int len = 0;
            while (len != buf.length) {
                int read = stream.read(buf, len, buf.length - len);
                if (read == -1) {
                    break;
                }
                len += read;
            }
            return len;
        }

        public File getWorkingDirectory() {
            File val = cmd.getWorkingDirectory();
            debug("working directory", val);
            return val;
        }

        public Class<?> getCommandClass() {
            return cmd.getCommandClass();
        }

        public Map<String, String> getEnvironment() {
            Map<String, String> val = cmd.getEnvironment();
            debug("env", masker.maskEnvironment(val, maskPassword));
            return val;
        }

        /**
         * Only the logged copy is masked; the runner gets the real arguments.
         */
        public List<String> getCommand() {
            List<String> val = cmd.getCommand();
            debug("CommandLine", masker.maskCmdArguments(val, maskPassword));
            return val;
        }

        /**
         * Wraps the handle so that each destroy is logged before it is forwarded.
         */
        public void setProcess(final ICmdProcess process) {
            cmd.setProcess(new ICmdProcess() {

                public void destroy() {
                    LOG.debug(id + " process destroyed");
                    process.destroy();
                }
            });
        }

        /**
         * The temp file is named like "cmd<id>debug…stdout". The command reads through the tee, so
         * every byte it consumes is also copied to the file.
         */
        public void handleStdOut(InputStream stdout) throws IOException, CmdException {
            stdoutFile = File.createTempFile("cmd" + id + "debug", ".stdout");
            stdoutFileStream = new FileOutputStream(stdoutFile);
            cmd.handleStdOut(teeToFile(stdout, stdoutFileStream));
        }

        private InputStream teeToFile(InputStream stream, FileOutputStream fileStream) throws IOException {
            // Passing false keeps the file stream open when the tee is closed, which leaves
            // handleExit to close it before reading the file back.
            return new TeeInputStream(stream, fileStream, /* don't close branch */ false);
        }

        private OutputStream teeToFile(OutputStream stream, FileOutputStream fileStream) throws IOException {
            // Unlike the input tee, closing this closes both the pipe and the file stream.
            return new TeeOutputStream(stream, fileStream);
        }

        public void handleStdErr(InputStream stderr) throws IOException, CmdException {
            stderrFile = File.createTempFile("cmd" + id + "debug", ".stderr");
            stderrFileStream = new FileOutputStream(stderrFile);
            cmd.handleStdErr(teeToFile(stderr, stderrFileStream));
        }

        public void handleStdIn(OutputStream stdin) throws IOException, CmdException {
            stdinFile = File.createTempFile("cmd" + id + "debug", ".stdin");
            stdinFileStream = new FileOutputStream(stdinFile);
            cmd.handleStdIn(teeToFile(stdin, stdinFileStream));
        }

        /**
         * Handles stdin, then stdout, then stderr. Each block closes the write side before reading
         * the file back, and catches its own IOException, so a failure in one still deletes its
         * file and lets the next block run.
         */
        public void handleExit(int exitCode) throws CmdException {
            IOUtils.closeQuietly(stdinFileStream);
            stdinFileStream = null;
            InputStream slurpDebug = null;
            try {
                slurpDebug = new FileInputStream(stdinFile);
                // The masker sees the command class, so what it hides in the input can depend on
                // which command ran.
                debugStream("stdin", masker.maskDebugCmdInput(cmd.getCommandClass(), slurpDebug, debugStreamTransformer), (int) stdinFile.length());
            } catch (IOException e) {
                LOG.warn("Error logging stdin", e);
            } finally {
                Closeables.closeQuietly(slurpDebug);
                stdinFile.delete();
                stdinFile = null;
            }

            IOUtils.closeQuietly(stdoutFileStream);
            stdoutFileStream = null;
            InputStream slurpDebug1 = null;
            try {
                slurpDebug1 = new FileInputStream(stdoutFile);
                debugStream("stdout", masker.maskDebugCmdOutput(cmd.getCommandClass(), slurpDebug1, debugStreamTransformer), (int) stdoutFile.length());
            } catch (IOException e) {
                LOG.warn("Error logging stdout", e);
            } finally {
                Closeables.closeQuietly(slurpDebug1);
                stdoutFile.delete();
                stdoutFile = null;
            }
            IOUtils.closeQuietly(stderrFileStream);
            stderrFileStream = null;
            InputStream slurpDebug2 = null;
            try {
                slurpDebug2 = new FileInputStream(stderrFile);
                // Stderr is logged as it is, without any masking.
                debugStream("stderr", slurpDebug2, (int) stderrFile.length());
            } catch (IOException e) {
                LOG.warn("Error logging stderr", e);
            } finally {
                Closeables.closeQuietly(slurpDebug2);
                stderrFile.delete();
                stderrFile = null;
            }
            debug("exit code", exitCode);
            // The command gets its exit code only after all three dumps are logged and the temp
            // files are deleted.
            cmd.handleExit(exitCode);
        }
    }

}
