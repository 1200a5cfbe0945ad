package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.CollabClientException;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ISimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.ISubCommanderDescriptor;
import com.welvitro.collections.Pair;

import java.util.Collections;
import java.util.List;

public interface IBatchCommandsRef {

    /**
     * Pairs the global options with the command list. The list is wrapped read-only, but it is a
     * view, so changes to the list passed in still show through.
     */
    public static final class BatchCommands {
        public BatchCommands(IGlobalOptions options, List<Pair<ISimpleCommandDescriptor, Command>> commands) {
            this.options = options;
            this.commands = Collections.unmodifiableList(commands);
        }
        
        public final IGlobalOptions options;
        public final List<Pair<ISimpleCommandDescriptor, Command>> commands;
    }

    /**
     * Get the batch of commands that this reference selects
     * 
     * @throws CollabClientException
     */
    BatchCommands getBatchCommands(IGlobalOptions options, ISubCommanderDescriptor subcommander) throws CollabClientException;
}
