/*
 * Connects an SCM system whose client configuration is a DiffsOnlyConfiguration to command-based
 * diff uploading. The configuration builds the command line that produces diffs from the given
 * arguments. The command's output lines are turned into diff chunks by a parser that detects the
 * diff format and handles multi-file input.
 */
package com.welvitro.ccollab.client.commands.diffs;

import org.eclipse.core.runtime.NullProgressMonitor;
import com.welvitro.cmdline.ICommandLine;
import com.welvitro.diffs.DiffChunk;
import com.welvitro.diffs.DiffParserAutoDetectMultiFile;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.diffsonly.DiffsOnlyConfiguration;
import com.welvitro.streams.ITypedInputStream;

import java.io.IOException;
import java.util.List;

/**
 * A specialization of {@link AbstractCommandAddScmDiffsByCommand} for SCM systems
 * that work the {@link DiffsOnlyConfiguration}.
 */
public abstract class AbstractCommandAddScmDiffsFromDiffsOnly extends AbstractCommandAddScmDiffsByCommand {
    /**
     * Fetches the configuration anew on each call; a configuration of another type fails at the
     * cast with ClassCastException.
     */
    protected final DiffsOnlyConfiguration getConfig() {
        try {
            // The system's configuration from the SCM options, cast to DiffsOnlyConfiguration.
            return (DiffsOnlyConfiguration) getScmSystem().getClientConfiguration(getScmOptions(), getAskUser(), new NullProgressMonitor());
        } catch (ScmConfigurationException e) {
            // Configuration errors become unchecked so overriding methods need not declare them.
            throw new RuntimeException("DiffsOnlyConfiguration missing for " + getScmSystem().getName(), e);
        }
    }

    @Override
    protected ICommandLine getDiffCommand(List<String> args) {
        return getConfig().getDiffsCommandLine(args);
    }

    @Override
    @SuppressWarnings("unchecked")
    public ITypedInputStream<DiffChunk> getDiffChunkReader(ITypedInputStream<String> lineReader) throws IOException {
        // A raw cast adapts the parser's return type to a stream of DiffChunk, hence the
        // suppressed unchecked warning.
        return (ITypedInputStream) DiffParserAutoDetectMultiFile.getDiffReader(lineReader);
    }
}
