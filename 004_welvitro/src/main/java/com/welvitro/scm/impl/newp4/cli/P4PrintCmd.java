/*
 * Streams the contents of one depot file revision to a caller-supplied handler and returns
 * nothing. getCommand joins the path and version spec into one p4 print argument; handleStdOut
 * passes the raw stdout stream straight to the handler, which must consume it. Any stderr bytes
 * are collected and thrown with the exception message, and a non-zero exit raises
 * ScmCommunicationException. result() is always null.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.func.UnsafeLambda;
import com.welvitro.scm.cmd.impl.IScmStreamCmd;
import com.welvitro.scm.cmd.impl.ScmCmds;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class P4PrintCmd extends ConfigableCmd implements IScmStreamCmd<Void> {
    private String depotPath;
    private String versionSpec;
    /**
     * Receives the raw file contents; its IOException passes through handleStdOut unchanged.
     */
    private UnsafeLambda<Void, InputStream, IOException> handler;

    public P4PrintCmd(String depotPath, String versionSpec, UnsafeLambda<Void, InputStream, IOException> handler) {
        this.depotPath = depotPath;
        this.versionSpec = versionSpec;
        this.handler = handler;
    }

    @Override
    public File getWorkingDirectory() {
        return null;
    }

    @Override
    public Map<String, String> getEnvironment() {
        return p4env;
    }

    @Override
    public List<String> getCommand() {
        // -q suppresses the header line, so stdout carries only file content; depotPath
        // "//depot/a.c" and versionSpec "#head" give "//depot/a.c#head".
        return Arrays.asList(p4exe, "print", "-q", depotPath + versionSpec);
    }

    @Override
    public void handleStdOut(InputStream stdout) throws IOException, ScmCommunicationException {
        handler.f(stdout);
    }

    @Override
    public void handleStdErr(InputStream stderr) throws IOException, ScmCommunicationException {
        // Unlike the other commands, the stderr text is kept and included in the exception
        // message.
        StringBuilder builder = new StringBuilder();
        byte[] buffer = new byte[1024];
        int len = 0;
        while (-1!=(len=stderr.read(buffer))) {
            builder.append(new String(buffer, 0, len, StandardCharsets.UTF_8));
        }
        // Empty stderr means success here; the exit code is checked separately in handleExit.
        if (builder.length()<1) {
            return;
        }
        throw new ScmCommunicationException("Unexpected output on stderr starting with:\n" + builder.toString());
    }

    @Override
    public void handleStdIn(OutputStream stdin) throws IOException, ScmCommunicationException {

    }

    @Override
    public void handleExit(int exitCode) throws ScmCommunicationException {
        ScmCmds.throwIfNonZeroExitCode(exitCode);
    }

    @Override
    public Void result() throws ScmCommunicationException {
        // The content went to the handler, so there is no value to return.
        return null;
    }
}
