package com.welvitro.scm.cmd.impl;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.ITypedOutputStream;

import java.io.IOException;

/**
 * An SCM command that reads and writes its streams as lines of text.
 */
public interface IScmTextCmd<R> extends IScmCmd<R> {

    void handleStdOut(ITypedInputStream<String> stdout) throws IOException, ScmCommunicationException;

    void handleStdErr(ITypedInputStream<String> stderr) throws IOException, ScmCommunicationException;

    void handleStdIn(ITypedOutputStream<String> stdin) throws IOException, ScmCommunicationException;
}
