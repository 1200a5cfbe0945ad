/*
 * Replaces a changelist's SCM identifier on the server so that references to the old ID point to
 * the new one. execute resolves a client configuration, either the one injected through the
 * package-private constructor or a Perforce configuration built from the command's SCM options. It
 * logs that configuration's status, then looks up the server's Scm record matching its system and
 * server configuration. It then asks the engine to rewrite the identifier on that record. Old and
 * new IDs are the first and second positional arguments.
 */
package com.welvitro.ccollab.client.commands.admin.changelist;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.perforce.PerforceSystem;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class CommandUpdateId extends Command
{
    public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandUpdateId.class,
            "update-id",
            "Updates the changelist ID so " + Product.current.getProductName() + " reflects the renumbered Perforce changelist ID",
            "Updates the changelist ID using the provided configuration to match an existing Version Control configuration"
                    + " on the " + Product.current.getProductName() + " server to update all references to the old changelist ID." +
                    " For example: \n\n" +
                    "ccollab --scm p4 --p4-port p4server:1666 admin changelist update-id 123 147",
            PerforceSystem.INSTANCE);


    /**
     * When non-null, this configuration is used as-is and Perforce is not resolved from the
     * command options.
     */
    private final IScmClientConfiguration useThisClientConfig;

    /**
     * Package-private, so only code in this package can supply a ready configuration.
     */
    CommandUpdateId(IScmClientConfiguration useThisClientConfig)
    {
        this.useThisClientConfig = useThisClientConfig;
    }

    /**
     * The public no-argument constructor leaves the injected configuration null, so execute
     * resolves Perforce from the options.
     */
    public CommandUpdateId()
    {
        this(null);
    }

    private String oldId;

    /**
     * First positional argument. In "update-id 123 147" it is "123".
     */
    @Command.Argument
    @ValidateBean.Ordering(1)
    public void setOldId(String oldId)
    {
        this.oldId = oldId;
    }

    public String getOldId()
    {
        return oldId;
    }

    private String newId;

    /**
     * Second positional argument. In "update-id 123 147" it is "147".
     */
    @Command.Argument
    @ValidateBean.Ordering(2)
    public void setNewId(String newId)
    {
        this.newId = newId;
    }

    public String getNewId()
    {
        return newId;
    }

    @Override
    protected void execute(IProgressMonitor monitor) throws CollabClientException
    {
        // Four units are begun, and three single units are reported before done.
        monitor.beginTask("Updating Changelist ID", 4);

        IScmClientConfiguration client = getClientConfiguration(new SubProgressMonitor(monitor, 1));

        client.logStatus(new SubProgressMonitor(monitor, 1));

        // The Scm record is found from the client's SCM system and server configuration, so the
        // old ID is looked up under that server-side configuration.
        Scm exemplar = getEngine().scmByServerConfiguration(client.getScmSystem(), client.getServerConfiguration(null, null, null));
        getEngine().changelistScmIdentifierUpdate(exemplar, getOldId(), getNewId());
        monitor.worked(1);
        monitor.done();
    }

    /**
     * Returns the injected configuration if present. Otherwise it requires Perforce through
     * ScmUtils, using this command's SCM options and its ask-user setting.
     */
    private IScmClientConfiguration getClientConfiguration(IProgressMonitor monitor) throws ScmConfigurationException
    {
        if (useThisClientConfig != null)
            return useThisClientConfig;

        return ScmUtils.requireScm(PerforceSystem.INSTANCE, getScmOptions(), getAskUser(), monitor);
    }
}
