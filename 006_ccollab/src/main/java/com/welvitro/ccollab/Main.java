/*
 * Entry point of the command-line client. It picks the product feature set from the configured
 * product token, builds a tree of named command groups whose leaves are command descriptors, and
 * hands that tree with the raw arguments to CLI.doMain, which returns the process status. main
 * calls doMain, which calls getMainCommand on each run, so the tree is built anew per invocation.
 * After CLI.doMain returns, the registered shutdown hooks run before any non-zero status ends the
 * JVM.
 */
package com.welvitro.ccollab;

import com.welvitro.beans.ConfigUtils;
import com.welvitro.ccollab.client.commands.CommandActionItems;
import com.welvitro.ccollab.client.commands.CommandAddActivity;
import com.welvitro.ccollab.client.commands.CommandAddChangelist;
import com.welvitro.ccollab.client.commands.CommandAddChanges;
import com.welvitro.ccollab.client.commands.CommandAddFiles;
import com.welvitro.ccollab.client.commands.CommandAddP4Job;
import com.welvitro.ccollab.client.commands.CommandAddStream;
import com.welvitro.ccollab.client.commands.CommandAddUrls;
import com.welvitro.ccollab.client.commands.CommandAddVersions;
import com.welvitro.ccollab.client.commands.CommandAdminArchive;
import com.welvitro.ccollab.client.commands.CommandAdminReviewXML;
import com.welvitro.ccollab.client.commands.CommandBatch;
import com.welvitro.ccollab.client.commands.CommandBrowse;
import com.welvitro.ccollab.client.commands.CommandCommit;
import com.welvitro.ccollab.client.commands.CommandInfo;
import com.welvitro.ccollab.client.commands.CommandLogin;
import com.welvitro.ccollab.client.commands.CommandLogout;
import com.welvitro.ccollab.client.commands.CommandPrintToReview;
import com.welvitro.ccollab.client.commands.CommandSet;
import com.welvitro.ccollab.client.commands.CommandWget;
import com.welvitro.ccollab.client.commands.ISubCommanderDescriptor;
import com.welvitro.ccollab.client.commands.admin.CommandSyncUsers;
import com.welvitro.ccollab.client.commands.admin.changelist.CommandUpdateId;
import com.welvitro.ccollab.client.commands.admin.config.CommandCustomFieldEdit;
import com.welvitro.ccollab.client.commands.admin.config.CommandRemoteSystemIntegrationCreate;
import com.welvitro.ccollab.client.commands.admin.config.CommandRemoteSystemIntegrationDelete;
import com.welvitro.ccollab.client.commands.admin.config.CommandRemoteSystemIntegrationEdit;
import com.welvitro.ccollab.client.commands.admin.config.CommandRemoteSystemIntegrationList;
import com.welvitro.ccollab.client.commands.admin.group.CommandGroupCreate;
import com.welvitro.ccollab.client.commands.admin.group.CommandGroupDelete;
import com.welvitro.ccollab.client.commands.admin.group.CommandGroupEdit;
import com.welvitro.ccollab.client.commands.admin.group.CommandGroupMemberAdd;
import com.welvitro.ccollab.client.commands.admin.group.CommandGroupMemberRemove;
import com.welvitro.ccollab.client.commands.admin.group.CommandGroupSync;
import com.welvitro.ccollab.client.commands.admin.review.CommandCopyParticipants;
import com.welvitro.ccollab.client.commands.admin.review.CommandReviewAnnotate;
import com.welvitro.ccollab.client.commands.admin.review.CommandReviewCancel;
import com.welvitro.ccollab.client.commands.admin.review.CommandReviewCreate;
import com.welvitro.ccollab.client.commands.admin.review.CommandReviewDeclineSignature;
import com.welvitro.ccollab.client.commands.admin.review.CommandReviewDelete;
import com.welvitro.ccollab.client.commands.admin.review.CommandReviewEdit;
import com.welvitro.ccollab.client.commands.admin.review.CommandReviewFinish;
import com.welvitro.ccollab.client.commands.admin.review.CommandReviewReject;
import com.welvitro.ccollab.client.commands.admin.review.CommandReviewReopen;
import com.welvitro.ccollab.client.commands.admin.review.CommandReviewSign;
import com.welvitro.ccollab.client.commands.admin.review.CommandReviewWait;
import com.welvitro.ccollab.client.commands.admin.review.CommandSetParticipants;
import com.welvitro.ccollab.client.commands.admin.review.comment.CommandCommentCreate;
import com.welvitro.ccollab.client.commands.admin.review.comment.CommandCommentRedact;
import com.welvitro.ccollab.client.commands.admin.review.conversation.CommandConversationAccept;
import com.welvitro.ccollab.client.commands.admin.review.conversation.CommandConversationMarkRead;
import com.welvitro.ccollab.client.commands.admin.review.defect.CommandDefectCreate;
import com.welvitro.ccollab.client.commands.admin.review.defect.CommandDefectDelete;
import com.welvitro.ccollab.client.commands.admin.review.defect.CommandDefectEdit;
import com.welvitro.ccollab.client.commands.admin.review.defect.CommandDefectMarkExternal;
import com.welvitro.ccollab.client.commands.admin.review.defect.CommandDefectMarkFixed;
import com.welvitro.ccollab.client.commands.admin.review.defect.CommandDefectMarkNotExternal;
import com.welvitro.ccollab.client.commands.admin.review.defect.CommandDefectMarkOpen;
import com.welvitro.ccollab.client.commands.admin.review.participant.CommandParticipantAssign;
import com.welvitro.ccollab.client.commands.admin.review.participant.CommandParticipantPoke;
import com.welvitro.ccollab.client.commands.admin.review.participant.CommandParticipantRemove;
import com.welvitro.ccollab.client.commands.admin.review.reviewpool.CommandReviewPoolCreate;
import com.welvitro.ccollab.client.commands.admin.review.reviewpool.CommandReviewPoolRemove;
import com.welvitro.ccollab.client.commands.admin.review.reviewpool.CommandReviewPoolTake;
import com.welvitro.ccollab.client.commands.admin.user.CommandUserCreate;
import com.welvitro.ccollab.client.commands.admin.user.CommandUserEdit;
import com.welvitro.ccollab.client.commands.admin.user.authorsubscription.CommandAuthorSubscriptionCreate;
import com.welvitro.ccollab.client.commands.admin.user.authorsubscription.CommandAuthorSubscriptionDelete;
import com.welvitro.ccollab.client.commands.admin.user.authorsubscription.CommandAuthorSubscriptionEdit;
import com.welvitro.ccollab.client.commands.admin.user.filesubscription.CommandFileSubscriptionCreate;
import com.welvitro.ccollab.client.commands.admin.user.filesubscription.CommandFileSubscriptionDelete;
import com.welvitro.ccollab.client.commands.admin.user.filesubscription.CommandFileSubscriptionEdit;
import com.welvitro.ccollab.client.commands.diffs.CommandAddAccuRevDiffs;
import com.welvitro.ccollab.client.commands.diffs.CommandAddCvsDiffs;
import com.welvitro.ccollab.client.commands.diffs.CommandAddDiffs;
import com.welvitro.ccollab.client.commands.diffs.CommandAddGitDiffs;
import com.welvitro.ccollab.client.commands.diffs.CommandAddHgDiffs;
import com.welvitro.ccollab.client.commands.diffs.CommandAddP4Diffs;
import com.welvitro.ccollab.client.commands.diffs.CommandAddSvnDiffs;
import com.welvitro.ccollab.client.commands.diffs.CommandGitAddBranch;
import com.welvitro.ccollab.client.commands.triggers.CommandCreateReview;
import com.welvitro.ccollab.client.commands.triggers.CommandEnsureContentReviewed;
import com.welvitro.ccollab.client.commands.triggers.CommandEnsureDiffsReviewed;
import com.welvitro.ccollab.client.commands.triggers.CommandEnsureReviewStarted;
import com.welvitro.ccollab.client.commands.triggers.CommandEnsureReviewed;
import com.welvitro.ccollab.client.commands.triggers.CommandUpdateChangelist;
import com.welvitro.ccollab.client.commands.triggers.CommandUploadChangelist;
import com.welvitro.ccollab.datamodel.IFeatures;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.util.ShutdownHooks;
import org.apache.commons.lang3.ArrayUtils;

public class Main {
    /**
     * Passed by main as the executable name, so it becomes the name of the root of the command
     * tree.
     */
    public static final String EXE_NAME = "ccollab";

    public static void main(String... args){
        // The feature set is resolved before any command runs, so every command executed by doMain
        // sees the set matching the configured product token.
        IFeatures features = Product.getFeaturesByProductToken(ConfigUtils.getProductToken());
        // This is a reference comparison: setFeatures is called only when the resolved object is
        // not the one already installed, and an equal but distinct object still gets installed.
        if( Product.getFeatures() != features )
            Product.setFeatures(features);
        int statusCode = doMain(EXE_NAME, args);
        // Hooks run on both exit paths, including status 0, where no System.exit call follows and
        // main simply returns.
        ShutdownHooks.runAll();
        // Only a non-zero status forces exit; on 0 main returns normally, so the JVM stays alive
        // while any non-daemon thread is still running.
        if (statusCode != 0) {
            System.exit(statusCode);
        }
    }

    /**
     * Takes the executable name as a parameter rather than using EXE_NAME, so a caller can root
     * the same command tree under another name; the status it returns comes straight from
     * CLI.doMain.
     */
    static int doMain(String executableName, String[] args)  {
        // ArrayUtils.isEmpty is true for both a null and a zero-length array, and either is
        // replaced by a one-element array holding the help command's name, so running the bare
        // executable behaves like asking for help.
        if(ArrayUtils.isEmpty(args))
            args = new String[] {CommandHelp.DESCRIPTOR.getName()};
        ISubCommanderDescriptor mainCommand = getMainCommand(executableName);

        return CLI.doMain(mainCommand, args);
    }

    /**
     * Builds the whole command tree from scratch on each call and returns its root; nothing is
     * cached, so two calls yield two separate trees. Each node is either a SubCommanderDescriptor
     * created here with a name and a description, or a command class's static DESCRIPTOR or
     * DESCRIPTOR_ALIAS constant. The word path to a leaf follows the nesting below, for example
     * admin, then review, then defect, then that command's own name.
     */
    protected static ISubCommanderDescriptor getMainCommand(String executableName) {
        // The root takes executableName as its name and the client title as its description, so
        // the same tree can be rooted under any name doMain is given.
        SubCommanderDescriptor mainCommand = new SubCommanderDescriptor(executableName, "Collaborator Command-line Client");

        // Top-level commands start here. The help descriptor has to stay registered at this level,
        // because doMain substitutes its name as the sole argument when none are given and that
        // single word is resolved against the root.
        mainCommand.addCommand(CommandHelp.DESCRIPTOR);
        mainCommand.addCommand(CommandInfo.DESCRIPTOR);
        mainCommand.addCommand(CommandLogin.DESCRIPTOR);
        mainCommand.addCommand(CommandLogout.DESCRIPTOR);
        mainCommand.addCommand(CommandSet.DESCRIPTOR);
        mainCommand.addCommand(CommandAddChanges.DESCRIPTOR);
        mainCommand.addCommand(CommandAddFiles.DESCRIPTOR);
        mainCommand.addCommand(CommandAddChangelist.DESCRIPTOR);
        mainCommand.addCommand(CommandAddDiffs.DESCRIPTOR);
        // Three diff command classes, the Svn, AccuRev and P4 ones, register a DESCRIPTOR_ALIAS
        // right after their DESCRIPTOR, so each of these classes has two entries at the top level.
        mainCommand.addCommand(CommandAddSvnDiffs.DESCRIPTOR);
        mainCommand.addCommand(CommandAddSvnDiffs.DESCRIPTOR_ALIAS);
        mainCommand.addCommand(CommandAddAccuRevDiffs.DESCRIPTOR);
        mainCommand.addCommand(CommandAddAccuRevDiffs.DESCRIPTOR_ALIAS);
        mainCommand.addCommand(CommandAddCvsDiffs.DESCRIPTOR);
        mainCommand.addCommand(CommandAddGitDiffs.DESCRIPTOR);
        mainCommand.addCommand(CommandGitAddBranch.DESCRIPTOR);
        mainCommand.addCommand(CommandAddHgDiffs.DESCRIPTOR);
        mainCommand.addCommand(CommandAddP4Diffs.DESCRIPTOR);
        mainCommand.addCommand(CommandAddP4Diffs.DESCRIPTOR_ALIAS);
        mainCommand.addCommand(CommandAddVersions.DESCRIPTOR);
        mainCommand.addCommand(CommandAddActivity.DESCRIPTOR);
        mainCommand.addCommand(CommandActionItems.DESCRIPTOR);
        mainCommand.addCommand(CommandAddStream.DESCRIPTOR);
        mainCommand.addCommand(CommandBrowse.DESCRIPTOR);
        // Only the alias of the user-sync command sits at the top level; its DESCRIPTOR is
        // registered under admin below, so the same class is reachable from two places in the
        // tree.
        mainCommand.addCommand(CommandSyncUsers.DESCRIPTOR_ALIAS);
        mainCommand.addCommand(CommandCommit.DESCRIPTOR);
        mainCommand.addCommand(CommandAddP4Job.DESCRIPTOR);
        mainCommand.addCommand(CommandAddUrls.DESCRIPTOR);
        mainCommand.addCommand(CommandPrintToReview.DESCRIPTOR);

        // The admin group is attached to the root before any of its children are added; the nested
        // groups below follow the same pattern of create, attach, then fill.
        SubCommanderDescriptor admin = new SubCommanderDescriptor("admin", "Perform administration tasks");
        mainCommand.addCommand(admin);
        // Commands that sit directly under admin, alongside its nested groups; this includes the
        // main descriptor of the user-sync command whose alias is at the top level.
        admin.addCommand(CommandSyncUsers.DESCRIPTOR);
        admin.addCommand(CommandAdminReviewXML.DESCRIPTOR);
        admin.addCommand(CommandAdminArchive.DESCRIPTOR);
        admin.addCommand(CommandBatch.DESCRIPTOR);
        admin.addCommand(CommandWget.DESCRIPTOR);

        // Six groups hang directly off admin: config, review, user, trigger, group and changelist.
        // Each is created and attached here and receives its commands further down.
        SubCommanderDescriptor adminConfig = new SubCommanderDescriptor("config", "Administer Server Configuration");
        admin.addCommand(adminConfig);
        SubCommanderDescriptor adminReview = new SubCommanderDescriptor("review", "Administer Reviews");
        admin.addCommand(adminReview);
        SubCommanderDescriptor adminUser = new SubCommanderDescriptor("user", "Administer Users");
        admin.addCommand(adminUser);
        SubCommanderDescriptor adminTrigger = new SubCommanderDescriptor("trigger", "SCM Triggers");
        admin.addCommand(adminTrigger);
        SubCommanderDescriptor adminGroup = new SubCommanderDescriptor("group", "Administer Groups");
        admin.addCommand(adminGroup);
        SubCommanderDescriptor adminChangelist = new SubCommanderDescriptor( "changelist", "Administer Changelists" );
        admin.addCommand(adminChangelist);

        // Group administration holds four leaf commands plus a member subgroup, so member commands
        // are reached as admin group member followed by the command name.
        adminGroup.addCommand(CommandGroupCreate.DESCRIPTOR);
        adminGroup.addCommand(CommandGroupEdit.DESCRIPTOR);
        adminGroup.addCommand(CommandGroupDelete.DESCRIPTOR);
        adminGroup.addCommand(CommandGroupSync.DESCRIPTOR);

        SubCommanderDescriptor adminGroupMember = new SubCommanderDescriptor("member", "Administer Group Members");
        adminGroup.addCommand(adminGroupMember);
        adminGroupMember.addCommand(CommandGroupMemberAdd.DESCRIPTOR);
        adminGroupMember.addCommand(CommandGroupMemberRemove.DESCRIPTOR);

        // Trigger commands are registered only under admin trigger; none of these classes appears
        // at the top level.
        adminTrigger.addCommand(CommandEnsureReviewStarted.DESCRIPTOR);
        adminTrigger.addCommand(CommandEnsureReviewed.DESCRIPTOR);
        adminTrigger.addCommand( CommandEnsureContentReviewed.DESCRIPTOR );
        adminTrigger.addCommand( CommandEnsureDiffsReviewed.DESCRIPTOR );
        adminTrigger.addCommand(CommandUploadChangelist.DESCRIPTOR);
        adminTrigger.addCommand(CommandUpdateChangelist.DESCRIPTOR);
        adminTrigger.addCommand(CommandCreateReview.DESCRIPTOR);

        // The changelist group holds a single command.
        adminChangelist.addCommand( CommandUpdateId.DESCRIPTOR );

        // User administration has two leaf commands and two subscription subgroups.
        adminUser.addCommand(CommandUserCreate.DESCRIPTOR);
        adminUser.addCommand(CommandUserEdit.DESCRIPTOR);

        // This three-argument constructor adds a longer description after the short one; the two
        // subscription groups are the only nodes in this tree built with it.
        SubCommanderDescriptor adminUserAuthorSubscription = new SubCommanderDescriptor("author-subscription", "Administer Author Subscriptions",
                "Author-based subscriptions allow a User to be automatically included in reviews where a given User is an Author.  If no authors are selected for a given review, the Subscription will use the name of the Review creator instead.");
        adminUser.addCommand( adminUserAuthorSubscription );
        SubCommanderDescriptor adminUserFileSubscription = new SubCommanderDescriptor("file-subscription", "Administer File Subscriptions",
                "File pattern subscriptions allow you to be automatically included in reviews where particular files are under review.  Select an Ant-style expression as the pattern to match the file(s) of interest.  Ant-style expressions can include \"*\" to match any substring within a given directory, or \"**\" to match any substring of any length, ignoring directory separators.\n\nIf possible, avoid beginning the pattern with wildcard characters as it can significantly decrease the performance of subscription processing.");
        adminUser.addCommand( adminUserFileSubscription );

        // Each subscription group gets its own create, edit and delete commands, registered in
        // that order.
        adminUserAuthorSubscription.addCommand( CommandAuthorSubscriptionCreate.DESCRIPTOR );
        adminUserAuthorSubscription.addCommand( CommandAuthorSubscriptionEdit.DESCRIPTOR );
        adminUserAuthorSubscription.addCommand( CommandAuthorSubscriptionDelete.DESCRIPTOR );
        adminUserFileSubscription.addCommand( CommandFileSubscriptionCreate.DESCRIPTOR );
        adminUserFileSubscription.addCommand( CommandFileSubscriptionEdit.DESCRIPTOR );
        adminUserFileSubscription.addCommand( CommandFileSubscriptionDelete.DESCRIPTOR );

        // Review administration holds eleven leaf commands, followed by six subgroups.
        adminReview.addCommand(CommandReviewCreate.DESCRIPTOR);
        adminReview.addCommand(CommandReviewEdit.DESCRIPTOR);
        adminReview.addCommand(CommandReviewDelete.DESCRIPTOR);
        adminReview.addCommand(CommandReviewCancel.DESCRIPTOR);
        adminReview.addCommand(CommandReviewReject.DESCRIPTOR);
        adminReview.addCommand(CommandReviewReopen.DESCRIPTOR);
        adminReview.addCommand(CommandReviewWait.DESCRIPTOR);
        adminReview.addCommand(CommandReviewFinish.DESCRIPTOR);
        adminReview.addCommand( CommandReviewAnnotate.DESCRIPTOR );
        adminReview.addCommand(CommandCopyParticipants.DESCRIPTOR);
        adminReview.addCommand(CommandSetParticipants.DESCRIPTOR);


        // The six review subgroups are participant, pool, comment, defect, conversation and
        // signature, each attached to the review group before being filled.
        SubCommanderDescriptor adminReviewParticipant = new SubCommanderDescriptor("participant", "Administer Review Participants");
        adminReview.addCommand(adminReviewParticipant);
        SubCommanderDescriptor adminReviewPool = new SubCommanderDescriptor("pool", "Administer Review Pools");
        adminReview.addCommand(adminReviewPool);
        SubCommanderDescriptor adminReviewComment = new SubCommanderDescriptor("comment", "Administer Review Comments");
        adminReview.addCommand(adminReviewComment);
        SubCommanderDescriptor adminReviewDefect = new SubCommanderDescriptor("defect", "Administer Review Defects");
        adminReview.addCommand(adminReviewDefect);
        SubCommanderDescriptor adminReviewConversation = new SubCommanderDescriptor("conversation", "Administer Review Conversations");
        adminReview.addCommand(adminReviewConversation);
        SubCommanderDescriptor adminReviewSignature = new SubCommanderDescriptor("signature", "Administer Electronic Signatures");
        adminReview.addCommand(adminReviewSignature);

        // The participant group holds three commands.
        adminReviewParticipant.addCommand(CommandParticipantAssign.DESCRIPTOR);
        adminReviewParticipant.addCommand(CommandParticipantRemove.DESCRIPTOR);
        adminReviewParticipant.addCommand(CommandParticipantPoke.DESCRIPTOR);

        // The pool group holds three commands, registered in the order create, take, remove.
        adminReviewPool.addCommand(CommandReviewPoolCreate.DESCRIPTOR);
        adminReviewPool.addCommand(CommandReviewPoolTake.DESCRIPTOR);
        adminReviewPool.addCommand(CommandReviewPoolRemove.DESCRIPTOR);

        // The comment group holds two commands.
        adminReviewComment.addCommand(CommandCommentCreate.DESCRIPTOR);
        adminReviewComment.addCommand(CommandCommentRedact.DESCRIPTOR);

        // The defect group holds seven commands, which covers creating, editing, deleting and
        // changing the state of a defect.
        adminReviewDefect.addCommand(CommandDefectCreate.DESCRIPTOR);
        adminReviewDefect.addCommand(CommandDefectEdit.DESCRIPTOR);
        adminReviewDefect.addCommand(CommandDefectMarkFixed.DESCRIPTOR);
        adminReviewDefect.addCommand(CommandDefectMarkExternal.DESCRIPTOR);
        adminReviewDefect.addCommand(CommandDefectMarkNotExternal.DESCRIPTOR);
        adminReviewDefect.addCommand(CommandDefectMarkOpen.DESCRIPTOR);
        adminReviewDefect.addCommand(CommandDefectDelete.DESCRIPTOR);

        // The conversation group and the signature group hold two commands each.
        adminReviewConversation.addCommand(CommandConversationMarkRead.DESCRIPTOR);
        adminReviewConversation.addCommand(CommandConversationAccept.DESCRIPTOR);
        adminReviewSignature.addCommand(CommandReviewSign.DESCRIPTOR);
        adminReviewSignature.addCommand(CommandReviewDeclineSignature.DESCRIPTOR);

        // Config has no leaf commands of its own; it holds only the custom-field and
        // remote-system-integration subgroups.
        SubCommanderDescriptor adminConfigCustomField = new SubCommanderDescriptor("custom-field","Administer Custom Fields");
        adminConfig.addCommand(adminConfigCustomField);
        adminConfigCustomField.addCommand(CommandCustomFieldEdit.DESCRIPTOR);

        SubCommanderDescriptor adminConfigRemoteSystemIntegrations = new SubCommanderDescriptor("remote-system-integration", "Administer Remote System Integrations");
        adminConfig.addCommand( adminConfigRemoteSystemIntegrations );

        // The remote-system-integration group holds four commands: list, create, edit and delete.
        adminConfigRemoteSystemIntegrations.addCommand( CommandRemoteSystemIntegrationList.DESCRIPTOR );
        adminConfigRemoteSystemIntegrations.addCommand( CommandRemoteSystemIntegrationCreate.DESCRIPTOR );
        adminConfigRemoteSystemIntegrations.addCommand( CommandRemoteSystemIntegrationEdit.DESCRIPTOR );
        adminConfigRemoteSystemIntegrations.addCommand( CommandRemoteSystemIntegrationDelete.DESCRIPTOR );

        // The finished root is returned to doMain, which hands it unchanged to CLI.doMain together
        // with the arguments.
        return mainCommand;
    }
}
