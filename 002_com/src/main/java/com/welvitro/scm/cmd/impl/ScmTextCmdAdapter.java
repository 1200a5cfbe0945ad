/*
 * Bridges the byte streams of a running process to an IScmTextCmd that works with lines of text.
 * Stdout and stderr are decoded by MultiEncodingReader and split into lines by SimpleLineReader
 * before the command sees them. Stdin is offered as a LineWriter that ends each line with "\n". A
 * ScmCommunicationException thrown by the text command is rethrown as ScmCmdException with the
 * same message and cause.
 */
package com.welvitro.scm.cmd.impl;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.io.LineWriter;
import com.welvitro.io.MultiEncodingReader;
import com.welvitro.io.SimpleLineReader;
import com.welvitro.scm.cmd.CmdException;
import com.welvitro.scm.cmd.ICmd;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.ITypedOutputStream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Adapter used to expose commands that read textual output.  Textual output is
 * parsed by a reader and passed to the command to process.
 */
public class ScmTextCmdAdapter extends AbstractScmCmdAdapter<IScmTextCmd<?>> implements ICmd {

    public ScmTextCmdAdapter(IScmTextCmd<?> cmd) {
        super(cmd);
    }

    public void handleStdOut(InputStream output) throws IOException, CmdException {
        try {
            // The Uncloseable wrapper stops the reader chain from closing the pipe, so the runner
            // can still drain and close it afterwards.
            MultiEncodingReader reader = new MultiEncodingReader(new Uncloseable(output));
            ((IScmTextCmd) cmd).handleStdOut((ITypedInputStream) new SimpleLineReader(reader, false, true));
        } catch (ScmCommunicationException e) {
            throw new ScmCmdException(e.getMessage(), e);
        }
    }

    public void handleStdErr(InputStream error) throws IOException, CmdException {
        try {
            MultiEncodingReader reader = new MultiEncodingReader(new Uncloseable(error));
            ((IScmTextCmd) cmd).handleStdErr((ITypedInputStream) new SimpleLineReader(reader, false, true));
        } catch (ScmCommunicationException e) {
            throw new ScmCmdException(e.getMessage(), e);
        }
    }

    public void handleStdIn(OutputStream input) throws IOException, CmdException {
        try {
            // No charset is given, so text is encoded with the JVM's default charset.
            OutputStreamWriter writer = new OutputStreamWriter(input);
            ((IScmTextCmd) cmd).handleStdIn((ITypedOutputStream) new LineWriter(writer, "\n"));
        } catch (ScmCommunicationException e) {
            throw new ScmCmdException(e.getMessage(), e);
        }
    }

    /**
     * Its close does nothing, so closing a reader built on it leaves the underlying stream open.
     */
    private static final class Uncloseable extends FilterInputStream {

        protected Uncloseable(InputStream in) {
            super(in);
        }

        @Override
        public void close(){
            // don't close;
        }
    }
}
