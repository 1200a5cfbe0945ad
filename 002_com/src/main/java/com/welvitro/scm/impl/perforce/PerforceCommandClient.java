/*
 * Runs the Perforce "client" command in one of two modes. CREATE passes "-i" and writes a client
 * spec to stdin, failing if any stderr chunk comes back. DUMP passes "-o <client>" and parses the
 * printed spec into an IClient. The base class builds the command line and hands the parsed output
 * chunks to processChunks. For DUMP, processChunks stores the resulting ClientSpec, which
 * getClientSpec returns afterwards. ClientSpec converts dates, options, submit option and line
 * ending once at parse time, and reads the remaining fields from the kept spec when asked.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

class PerforceCommandClient extends PerforceCommandBase {

   /**
    * Builds a CREATE command. root must be non-null, because getStdin calls root.getAbsolutePath()
    * when the command runs.
    */
   public static PerforceCommandClient getCreateCommand(CommandLineClientOptions config, String client, File root, String view, String owner, boolean locked) {
      return new PerforceCommandClient(Action.CREATE, config, client, root, view, owner, locked);
   }

   /**
    * A DUMP only needs the client name. The short constructor leaves root and view null, owner
    * null and locked false, none of which DUMP reads.
    */
   public static PerforceCommandClient getDumpCommand(CommandLineClientOptions config, String client) {
      return new PerforceCommandClient(Action.DUMP, config, client, null, null);
   }

   private enum Action {
      CREATE, DUMP
   }

   private final Action action;
   private final String client;
   private final File root;
   private final String view;
   private final String owner;
   private final boolean locked;

   /**
    * Assigned only by processChunks in DUMP mode, so it stays null for CREATE and before the
    * command has run.
    */
   private ClientSpec clientSpec;

   private PerforceCommandClient(Action action, CommandLineClientOptions config, String client, File root, String view) {
      this(action, config, client, root, view, null, false);
   }

   private PerforceCommandClient(Action action, CommandLineClientOptions config, String client, File root, String view, String owner, boolean locked) {
      super(config);

      this.action = action;
      this.client = client;
      this.root = root;
      this.view = view;
      this.owner = owner;
      this.locked = locked;
   }

   @Override
   public List<String> getCommandArguments() {
      switch (action) {
         case CREATE:
            return Collections.singletonList("-i");
         case DUMP:
            return Arrays.asList(new String[] { "-o", client });
         default:
            throw new RuntimeException("Unrecognized action");
      }
   }

   @Override
   public String getCommand() {
      return "client";
   }

   @Override
   public String getStdin() {
      switch (action) {
         case CREATE:
            // The Owner line is omitted when owner is null, and the Options line appears only when
            // locked is true. Example: client "ws1", no owner, root /w, view "//depot/...
            // //ws1/...", locked gives "Client: ws1\nRoot: /w\nView: //depot/...
            // //ws1/...\nOptions: locked\n".
            return "Client: " + client + (owner != null ? "\nOwner: " + owner + "\n" : "\n") + "Root: " + root.getAbsolutePath() + "\n"
                  + "View: " + view + "\n" + (locked ? "Options: locked\n" : "");
         case DUMP:
            return null;
         default:
            throw new RuntimeException("Unrecognized action");
      }
   }

   @Override
   protected void processChunks(List<CommandChunk> chunks, IProgressMonitor monitor) throws ScmCommunicationException, IOException {
      switch (action) {
         case CREATE:
            // Any stderr chunk makes this throw ScmCommunicationException carrying all the stderr
            // messages joined together, so a CREATE with no error output counts as success.
            assertNoErrors(chunks, "Could not create client");
            break;

         case DUMP:
            clientSpec = ClientSpec.parse(new PerforceSpec(chunks, true));
            break;

         default:
            throw new RuntimeException("Unrecognized action");
      }
   }

   public IClient getClientSpec() {
      return clientSpec;
   }

   /**
    * Maps the exact, case-sensitive SubmitOptions text to its enum value. The map is wrapped as
    * unmodifiable because every instance shares it.
    */
   static final Map<String, IClient.SubmitOption> SUBMIT_OPTIONS;
   static {
      Map<String, IClient.SubmitOption> tempSubmitOptions = new HashMap<String, IClient.SubmitOption>();
      tempSubmitOptions.put("submitunchanged", IClient.SubmitOption.SUBMIT_UNCHANGED);
      tempSubmitOptions.put("submitunchanged+reopen", IClient.SubmitOption.SUBMIT_UNCHANGED_PLUS_REOPEN);
      tempSubmitOptions.put("revertunchanged", IClient.SubmitOption.REVERT_UNCHANGED);
      tempSubmitOptions.put("revertunchanged+reopen", IClient.SubmitOption.REVERT_UNCHANGED_PLUS_REOPEN);
      tempSubmitOptions.put("leaveunchanged", IClient.SubmitOption.LEAVE_UNCHANGED);
      tempSubmitOptions.put("leaveunchanged+reopen", IClient.SubmitOption.LEAVE_UNCHANGED_PLUS_REOPEN);
      SUBMIT_OPTIONS = Collections.unmodifiableMap(tempSubmitOptions);
   }

   private static class ClientSpec implements IClient {

      /**
       * SimpleDateFormat holds mutable parse state, so a fresh instance per call keeps parses from
       * sharing one. The "kk" field is the 1-24 hour of day.
       */
      private static DateFormat newClientSpecDateFormat() {
         return new SimpleDateFormat("yyyy/MM/dd kk:mm:ss"); // example of usable timestamp: 2011/07/18 18:25:10
      }

      public static ClientSpec parse(PerforceSpec spec) throws ScmCommunicationException {
         Date update;
         String updateString = spec.getProperty("Update");
         // A missing or blank Update becomes a null date rather than an error. Text that does not
         // match the format is rethrown as ScmCommunicationException.
         if (StringUtils.isNotBlank(updateString)) {
            try {
               update = newClientSpecDateFormat().parse(updateString);
            } catch (ParseException e) {
               throw new ScmCommunicationException("Could not parse 'Update' from client spec: " + e.getMessage(), e);
            }
         } else {
            update = null;
         }

         Date access;
         String accessString = spec.getProperty("Access");
         if (StringUtils.isNotBlank(accessString)) {
            try {
               access = newClientSpecDateFormat().parse(accessString);
            } catch (ParseException e) {
               throw new ScmCommunicationException("Could not parse 'Access' from client spec: " + e.getMessage(), e);
            }
         } else {
            access = null;
         }

         // Starts empty, and each token adds or removes one flag in order, so a later token wins.
         // For example, "allwrite noallwrite" leaves ALLWRITE absent. Any token not listed here
         // aborts the whole parse.
         EnumSet<Option> options = EnumSet.noneOf(Option.class);
         for (String option : spec.getPropertyMultiSingleLine("Options")) {
            if ("noallwrite".equals(option)) {
               options.remove(IClient.Option.ALLWRITE);
            } else if ("allwrite".equals(option)) {
               options.add(IClient.Option.ALLWRITE);
            } else if ("noclobber".equals(option)) {
               options.remove(IClient.Option.CLOBBER);
            } else if ("clobber".equals(option)) {
               options.add(IClient.Option.CLOBBER);
            } else if ("nocompress".equals(option)) {
               options.remove(IClient.Option.COMPRESS);
            } else if ("compress".equals(option)) {
               options.add(IClient.Option.COMPRESS);
            } else if ("unlocked".equals(option)) {
               options.remove(IClient.Option.LOCKED);
            } else if ("locked".equals(option)) {
               options.add(IClient.Option.LOCKED);
            } else if ("nomodtime".equals(option)) {
               options.remove(IClient.Option.MODTIME);
            } else if ("modtime".equals(option)) {
               options.add(IClient.Option.MODTIME);
            } else if ("normdir".equals(option)) {
               options.remove(IClient.Option.RMDIR);
            } else if ("rmdir".equals(option)) {
               options.add(IClient.Option.RMDIR);
            } else {
               throw new ScmCommunicationException("Unrecognized value for 'Options': " + option);
            }
         }

         SubmitOption submitOption;
         String submitOptionString = spec.getProperty("SubmitOptions");
         // Only a missing SubmitOptions value falls back to SUBMIT_UNCHANGED. A present but
         // unknown value throws below.
         if (submitOptionString == null) {
            submitOption = SubmitOption.SUBMIT_UNCHANGED; // default value
         } else {
            submitOption = SUBMIT_OPTIONS.get(submitOptionString);
            if (submitOption == null)
               throw new ScmCommunicationException("Unrecognized value for 'SubmitOptions': " + submitOptionString);
         }

         LineEnd lineEnd;
         String lineEndString = spec.getProperty("LineEnd");
         // Unlike SubmitOptions, a missing LineEnd gets no default. A null value falls through to
         // the exception, whose message then ends in "null".
         if ("local".equals(lineEndString)) {
            lineEnd = LineEnd.LOCAL;
         } else if ("unix".equals(lineEndString)) {
            lineEnd = LineEnd.UNIX;
         } else if ("mac".equals(lineEndString)) {
            lineEnd = LineEnd.MAC;
         } else if ("win".equals(lineEndString)) {
            lineEnd = LineEnd.WIN;
         } else if ("share".equals(lineEndString)) {
            lineEnd = LineEnd.SHARE;
         } else {
            throw new ScmCommunicationException("Unrecognized value for 'LineEnd': " + lineEndString);
         }

         return new ClientSpec(spec, update, access, options, submitOption, lineEnd);
      }

      /**
       * The parsed spec is kept so that string and list fields are read from it on demand, not
       * copied at parse time.
       */
      private final PerforceSpec spec;
      private final Date update;
      private final Date access;
      private final EnumSet<Option> options;
      private final SubmitOption submitOption;
      private final LineEnd lineEnd;

      private ClientSpec(PerforceSpec spec, Date update, Date access, EnumSet<Option> options, SubmitOption submitOption, LineEnd lineEnd) {
         this.spec = spec;
         this.update = update;
         this.access = access;
         this.options = options;
         this.submitOption = submitOption;
         this.lineEnd = lineEnd;
      }

      @Override
      public String getClient() {
         return spec.getProperty("Client");
      }

      @Override
      public String getOwner() {
         return spec.getProperty("Owner");
      }

      @Override
      public Date getUpdate() {
         return update;
      }

      @Override
      public Date getAccess() {
         return access;
      }

      @Override
      public String getHost() {
         return spec.getProperty("Host");
      }

      @Override
      public String getDescription() {
         return spec.getProperty("Description");
      }

      @Override
      public String getRoot() {
         return spec.getProperty("Root");
      }

      @Override
      public List<String> getAltRoots() {
         return spec.getPropertyMulti("AltRoots");
      }

      @Override
      public EnumSet<Option> getOptions() {
         // Returns the internal EnumSet itself rather than a copy, so a caller that changes it
         // changes this spec.
         return options;
      }

      @Override
      public SubmitOption getSubmitOption() {
         return submitOption;
      }

      @Override
      public LineEnd getLineEnd() {
         return lineEnd;
      }

      @Override
      public List<String> getView() {
         // Each mapping line of the multi-line View field becomes one list element, as returned by
         // PerforceSpec.getPropertyMulti.
         return spec.getPropertyMulti("View");
      }

   }

}
