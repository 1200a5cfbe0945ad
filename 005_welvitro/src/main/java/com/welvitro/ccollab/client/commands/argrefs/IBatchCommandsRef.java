/*
 * Defines a reference that selects a batch of commands from global options, SCM options and a
 * subcommander descriptor, and the holder it returns.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.beans.IScmOptions;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ISimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.ISubCommanderDescriptor;
import com.welvitro.collections.Pair;

import java.util.Collections;
import java.util.List;

public interface IBatchCommandsRef {

    public static final class BatchCommands {
        /**
         * Arguments are not checked; a null commands list makes Collections.unmodifiableList throw
         * NullPointerException.
         */
        public BatchCommands(IGlobalOptions globalOptions, IScmOptions scmOptions, List<Pair<ISimpleCommandDescriptor, Command>> commands) {
            this.globalOptions = globalOptions;
            this.scmOptions = scmOptions;
            this.commands = Collections.unmodifiableList(commands);
        }
        
        public final IGlobalOptions globalOptions;
        public final IScmOptions scmOptions;
        /**
         * A read-only view of the list passed in: adding or removing through it throws
         * UnsupportedOperationException, but changes to the original list still show. Each pair
         * joins a command's descriptor with its command.
         */
        public final List<Pair<ISimpleCommandDescriptor, Command>> commands;
    }

    /**
     * Get the batch of commands that this reference selects
     * 
     * @throws CollabClientException
     */
    BatchCommands getBatchCommands(IGlobalOptions options, IScmOptions scmOptions, ISubCommanderDescriptor subcommander) throws CollabClientException;
}
