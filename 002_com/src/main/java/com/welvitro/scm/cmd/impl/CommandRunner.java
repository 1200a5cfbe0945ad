/*
 * Starts an external process for an ICmd and runs the command's three stream handlers against it.
 * The process is built from the command's argument list and extra environment, in its working
 * directory or, when that is null, in the runner's default one. Stdin, stdout and stderr are each
 * handled by a separate task on a shared executor. run waits for all three tasks to finish before
 * it reads the exit code and passes it to cmd.handleExit. Errors thrown in a stream task are
 * unwrapped into IOException or CmdException.
 */
package com.welvitro.scm.cmd.impl;

import com.google.common.collect.Lists;
import com.welvitro.scm.cmd.CmdException;
import com.welvitro.scm.cmd.ICmd;
import com.welvitro.scm.cmd.ICmdProcess;
import com.welvitro.scm.cmd.ICmdRunner;
import com.welvitro.util.PoolThreadFactory;

import java.io.Closeable;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;

/**
 * Default implementation of {@link com.welvitro.scm.cmd.ICmdRunner}.
 */
public class CommandRunner implements ICmdRunner {

    /**
     * Shared by every run call on this runner, and each run submits three tasks to it.
     */
    private ExecutorService exec;
    /**
     * Used only when the command reports no working directory of its own.
     */
    private File workingDir;

    public CommandRunner(File defaultWorkingDir) {
        this(newDaemonCachedThreadPool(), defaultWorkingDir);
    }

    /**
     * A cached pool makes new threads as tasks arrive and reuses idle ones. The hash code of a
     * fresh object gives each pool a distinct-looking thread-name prefix, but it is not guaranteed
     * to be unique.
     */
    private static ExecutorService newDaemonCachedThreadPool() {
        boolean daemon = true;
        return Executors.newCachedThreadPool(new PoolThreadFactory("CommandRunner-" +
                new Object().hashCode(), daemon));
    }

    /**
     * Package-private, so code in this package can supply its own executor.
     */
    CommandRunner(ExecutorService exec, File defaultWorkingDir) {
        this.exec = exec;
        this.workingDir = defaultWorkingDir;
    }
    /**
     * Order matters here: the process handle is given to the command, then the I/O tasks are
     * started and fully awaited, and only then is the exit code read and reported.
     */
    public void run(ICmd cmd) throws IOException, CmdException {
        ProcessBuilder builder = buildProcess(cmd);
        Process p;
        try {
            p = builder.start();
        } catch (IOException ioe){
            String message = ioe.getMessage();
            // The first element of the command list is the executable, as set by buildProcess.
            String exe = builder.command().get(0);
            // Report a missing executable (Unix or Windows message) as ExeNotFoundException
            if (message.endsWith(exe + ": not found")) {
                throw new ExeNotFoundException(exe, message, ioe);
            } else if(message.endsWith("The system cannot find the file specified")) {
                throw new ExeNotFoundException(exe, message, ioe);
            }

            // Any other start failure is rethrown unchanged.
            throw ioe;
        }
        // This is set before any handler runs, so the command already holds a handle that can
        // destroy the process while its streams are still open.
        cmd.setProcess(new CmdProcess(p));
        List<Future<?>> ioFutures = Lists.newArrayList();
        // Stdin is fed on its own thread alongside the two readers, so a child that blocks on a
        // full output pipe cannot stall the writer, or the other way round.
        ioFutures.add(exec.submit(wrapStdInStream(cmd, p.getOutputStream())));
        ioFutures.add(exec.submit(wrapStdOutStream(cmd, p.getInputStream())));
        ioFutures.add(exec.submit(wrapStdErrStream(cmd, p.getErrorStream())));
        waitForIOCompletion(ioFutures);
        try {
            int exitCode = p.waitFor();
            cmd.handleExit(exitCode);
        } catch (InterruptedException ie){
            throw new CmdException("Interrupted while waiting for exit code", ie);
        }
    }

    /**
     * Each future is awaited in list order, so the first failure found in that order ends the
     * wait. IOException and CmdException causes are rethrown as they are, and any other cause is
     * wrapped in a CmdException.
     */
    protected void waitForIOCompletion(List<Future<?>> ioFutures) throws IOException, CmdException {
        try {
            for (Future<?> f : ioFutures) {
                f.get();
            }
        } catch (ExecutionException ee) {
            if (ee.getCause() instanceof IOException){
                throw (IOException) ee.getCause();
            } else if (ee.getCause() instanceof CmdException){
                throw (CmdException) ee.getCause();
            }
            throw new CmdException("Error while processing output", ee.getCause());
        } catch (InterruptedException ie){
            throw new CmdException("Interrupted while processing output", ie);
        }
    }

    /**
     * When the handler returns, StreamHandler closes the pipe, which gives the child end-of-input.
     */
    protected Callable<Void> wrapStdInStream(final ICmd cmd, OutputStream stream) {
        return new StreamHandler<OutputStream>(stream) {
            @Override
            protected void run(OutputStream stream) throws Exception {
                cmd.handleStdIn(stream);
            }
        };
    }

    /**
     * The handler gets a view it cannot close. Whatever output it leaves unread is then drained,
     * so the child never blocks writing to a full pipe. Errors during that drain are dropped.
     */
    protected Callable<Void> wrapStdOutStream(final ICmd cmd, InputStream stream) {
        return new StreamHandler<InputStream>(stream) {
            @Override
            public void run(InputStream stream) throws Exception {
                cmd.handleStdOut(new UnclosableInputStream(stream));
                // consume remaining stream
                try {
                    IOUtils.copy(stream, new NullOutputStream());
                } catch (IOException e) {
                    // ignore these errors
                }
            }
        };
    }

    /**
     * Works the same way as the stdout wrapper, but for the error pipe.
     */
    protected Callable<Void> wrapStdErrStream(final ICmd cmd, InputStream stream) {
        return new StreamHandler<InputStream>(stream) {
            @Override
            public void run(InputStream stream) throws Exception {
                cmd.handleStdErr(new UnclosableInputStream(stream));
                // consume remaining stream
                try {
                    IOUtils.copy(stream, new NullOutputStream());
                } catch (IOException e) {
                    // ignore these errors
                }
            }
        };
    }

    /**
     * The ProcessBuilder environment starts as a copy of this JVM's environment. The command's
     * entries are added on top, replacing any entries with the same key.
     */
    protected ProcessBuilder buildProcess(ICmd cmd) {
        ProcessBuilder builder = new ProcessBuilder();
        builder.command(cmd.getCommand());
        File cwd = cmd.getWorkingDirectory();
        builder.directory(cwd == null ? workingDir : cwd);
        builder.environment().putAll(cmd.getEnvironment());
        return builder;
    }

    /**
     * Because close does nothing, only StreamHandler closes the real pipe.
     */
    private static class UnclosableInputStream extends FilterInputStream {

        protected UnclosableInputStream(InputStream in) {
            super(in);
        }

        @Override
        public void close() {
        }
    }

    private abstract static class StreamHandler<S extends Closeable> implements Callable<Void> {
        private S stream;

        public StreamHandler(S stream) {
            this.stream = stream;
        }

        /**
         * If run throws, the exception reaches Future.get wrapped in an ExecutionException, and
         * the stream is still closed first.
         */
        @Override
        public Void call() throws Exception {
            try {
                // call implementation
                run(this.stream);
            } finally {
                // always close the stream when done
                IOUtils.closeQuietly(this.stream);
            }
            return null;
        }

        protected abstract void run(S stream) throws Exception;
    }

    /**
     * Gives commands the ability to destroy the process without exposing the Process itself.
     */
    private static class CmdProcess implements ICmdProcess {
        private Process process;

        public CmdProcess(Process process) {
            this.process = process;
        }

        public void destroy(){
            process.destroy();
        }
    }
}
