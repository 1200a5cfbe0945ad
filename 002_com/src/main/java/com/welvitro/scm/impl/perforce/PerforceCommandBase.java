package com.welvitro.scm.impl.perforce;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welvitro.CollabClientUnexpectedException;
import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.CommandLineExeMissingException;
import com.welvitro.cmdline.IDebugArgsProvider;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.CommandLineBase;
import com.welvitro.scm.impl.common.IScmCommandLineText;
import com.welvitro.streams.ArrayTypedInputStream;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.TypedInputStreamUtils;
import com.welvitro.util.PathUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Abstract base class for Perforce commands that is designed to be used inside a job script.
 * All Perforce commands are run with the -s option, on the assumption that '-s'-enabled output
 * (interspersed stdout and stderr output) is easier to process than stdout and stderr output 
 * split into two streams. Every command generates a list of CommandChunks, which contain the
 * output stream type (stdout or stderr) and the data itself. Derived classes are heavily recommended 
 * to process a list of CommandChunks rather than unparsed stdout or stderr. The processChunks 
 * templated method should be implemented instead of processStdout and processStderr. 
 * 
 * Return True from useSwitchS() to use -s for the command-line.
 * Return True from useSwitchZtag() to use -ztag for the command-line.
 * Return True from useSwitchC() to use -C for the command-line.
 */
abstract class PerforceCommandBase extends CommandLineBase implements IScmCommandLineText, IDebugArgsProvider {

   /**
    * Null when built from a bare executable path; then no connection switches are added and
    * loginIfNecessary never retries. loginIfNecessary writes authMode and ticket back into this
    * object, so every command sharing it sees the change.
    */
   private CommandLineClientOptions options;
   private String p4Command;

   /**
    * @param options Various options and settings for the Perforce command
    */
   public PerforceCommandBase(CommandLineClientOptions options) {
      super(null);
      this.options = options;
      // Without options the executable defaults to "p4".
      p4Command = options != null ? options.p4command : "p4"; // "p4" is used if the Perforce command is unspecified
   }

   /**
    * @param p4Command The path to the Perforce executable to run
    */
   public PerforceCommandBase(String p4Command) {
      super(null);
      options = null;
      this.p4Command = p4Command;
   }

   /**
    * Convenience function to process the entire chunk stream based an input stream
    * 
    * @param chunkStream The stream of chunks to process
    * @param monitor
    * @throws ScmCommunicationException If there's a failure to process the command
    * @throws IOException
    */
   protected void processChunks(ITypedInputStream<CommandChunk> chunkStream, IProgressMonitor monitor) throws ScmCommunicationException, IOException {
      // The whole stream is read into memory before any chunk is processed.
      List<CommandChunk> chunks = TypedInputStreamUtils.readAll(chunkStream);
      processChunks(chunks, monitor);
   }

   /**
    * Process the entire list of chunks in an implementation-specific manner
    * 
    * @param chunks  The list of chunks to process
    * @param monitor
    * @throws ScmCommunicationException If there's a failure to process the command
    * @throws IOException
    */
   protected abstract void processChunks(List<CommandChunk> chunks, IProgressMonitor monitor) throws ScmCommunicationException,
         IOException;

   /**
    * Convenience function to process the entire chunk stream based on an array of chunks
    * 
    * @param chunks            The list of chunks to process
    * @param monitor
    * @throws ScmCommunicationException If there's a failure to process the command
    * @throws IOException
    */
   void processChunks(CommandChunk[] chunks, IProgressMonitor monitor) throws ScmCommunicationException, IOException {
      processChunks(Arrays.asList(chunks), monitor);
   }

   /**
    * Whether the -s switch should be used on the Perforce command line
    * By default, this function returns true, overridden by derived classes in order to prevent the -s switch
    * from being used
    * 
    * @return Whether the -s switch should be used on the Perforce command line
    */
   protected boolean useSwitchS() {
      return true;
   }

   /**
    * Whether the -ztag switch should be used on the Perforce command-line.
    *   
    * @return Whether the -ztag switch should be used on the Perforce command-line.
    */
   protected boolean useSwitchZtag() {
      return false;
   }

   /**
    * Whether the -C switch should be used on the Perforce command-line.
    * 
    * @return Whether the -C switch should be used on the Perforce command-line.
    */
   protected boolean useSwitchC() {
      return true;
   }

   public String getExe() {
      return p4Command;
   }

   @Override
   public Charset getIOCharset() {
      // If the server charset does not need be passed via p4 command line, return the default
      // encoding. This will cause the command line to read text in native encoding and Perforce
      // commands will handle it as the charset specified by the server
      if (options != null && options.shouldSpecifyCommandCharset() && options.isClientVersionAtLeast(FIRST_CLIENT_VERSION_SUPPORTING_COMMAND_CHARSET) && useSwitchC()) {
         return Charset.forName("UTF-8"); // this is the charset specified with the '-Q' switch in getArgs
      }
      return Charset.defaultCharset();
   }

   @Override
   public final File getWorkingDirectory() {
      // Always null; the directory reaches Perforce through -d in getArgs, using
      // getRealWorkingDirectory instead.
      return null;
   }

   public File getRealWorkingDirectory() {
      return null;
   }

   /**
    * Global switches must come before the command name, so the command is appended last. Example:
    * ["-s", "-p", "<port>", "-u", "<user>", "-x", "<args file>", "client"].
    */
   @Override
   public final List<String> getArgs() {
      // Build the argument list
      List<String> args = new ArrayList<String>();

      if (options != null && options.shouldSpecifyCommandCharset() && options.isClientVersionAtLeast(FIRST_CLIENT_VERSION_SUPPORTING_COMMAND_CHARSET) && useSwitchC()) {
         args.add("-Q");
         args.add("utf8");
      }

      if (useSwitchS()) {
         args.add("-s");
      }

      if (useSwitchZtag()) {
         args.add("-ztag");
      }

      if (options != null) {
         if (StringUtils.isNotEmpty(options.p4port)) {
            args.add("-p");
            args.add(options.p4port);
         }

         if (StringUtils.isNotEmpty(options.p4user)) {
            args.add("-u");
            args.add(options.p4user);
         }

         if (options.authMode == CommandLineClientOptions.AuthMode.SPECIFY && StringUtils.isNotEmpty(options.password)) {
            args.add("-P");
            // -P is added only when a password is set, but it carries the ticket whenever one has
            // been stored. With a ticket and no password, no -P is added.
            args.add(StringUtils.defaultIfEmpty(options.ticket, options.password)); // a ticket is used in place of the password when available
         }

         if (StringUtils.isNotEmpty(options.p4client)) {
            args.add("-c");
            args.add(options.p4client);
         }

         if (useSwitchC() && StringUtils.isNotEmpty(options.p4charset)) {
            args.add("-C");
            args.add(options.p4charset);
         }
      }

      if (null != getRealWorkingDirectory()) {
         args.add("-d");
         args.add(getRealWorkingDirectory().getAbsolutePath());
      }

      // Command arguments never go on the command line itself. They are written to a file and
      // passed with -x; an empty list adds no -x and writes no file.
      List<String> commandArgs = getCommandArguments();
      if (!commandArgs.isEmpty()) {
         args.add("-x");
         args.add(writeArgumentsToTempFile(commandArgs));
      }
      args.add(getCommand());

      return args;
   }

   /**
    * The mask flag lives in the function, so the lazy view masks the value after -P only when read
    * once, in order, from the start. Each call also runs getArgs, which writes another arguments
    * file.
    */
   public List<String> getDebugArgs() {
      return Lists.transform(getArgs(), new Function<String, String>() {

         boolean maskNext = false;

         @Override
         public String apply(String input) {
            if (maskNext) {
               maskNext = false;
               // The value is replaced entirely so that nothing derived from it reaches the log.
               return "HIDDEN";
            }
            if ("-P".equals(input))
               maskNext = true;
            return input;
         }
      });
   }

   public Map<String, String> getDebugEnvironmentVariables() {
      // Lazy view; P4PASSWD is masked the same way as the -P value.
      return Maps.transformEntries(getAdditionalEnvironmentVariables(), new Maps.EntryTransformer<String, String, String>() {
         @Override
         public String transformEntry(String key, String value) {
            if ("P4PASSWD".equals(key))
               return "HIDDEN";
            return value;
         }
      });
   }

   /**
    * Returns the canonical path of the new file. The name stays "<unknown>" in the error message
    * if the file could not be created.
    */
   private String writeArgumentsToTempFile(List<String> commandArgs) {
      PrintWriter writer = null;
      File argsFile = null;
      String argsFileName = "<unknown>";
      try {
         argsFile = PathUtils.createTempFile("ccollabp4_" + getCommand() + "_", ".args");
         argsFileName = argsFile.getCanonicalPath();
         LOG.debug("Writing Perforce arguments to " + argsFileName);
         // With debug logging on, the file is kept for inspection; otherwise it is removed when
         // the JVM exits.
         if (!LOG.isDebugEnabled()) {
            argsFile.deleteOnExit();
         }
         // One argument per line, so an argument containing a line break would reach Perforce as
         // two arguments.
         writer = new PrintWriter(argsFile, "UTF-8");
         for (String arg : commandArgs) {
            LOG.debug("Argument: " + arg);
            writer.println(arg);
         }
         return argsFileName;
      } catch (IOException ioe) {
         throw new CollabClientUnexpectedException("Temporary file could not be written for Perforce command line arguments: "
               + argsFileName);
      } finally {
         IOUtils.closeQuietly(writer);
      }
   }

   /**
    * Returns the Perforce command name, e.g. "client". It is also used in the name of the
    * temporary arguments file.
    * @return the perforce command
    */
   public abstract String getCommand();

   /**
    * Returns the command options as they will be saved in the temp file.
    * @return command options
    */
   public abstract List<String> getCommandArguments();

   public final void processStdout(String[] stdout, IProgressMonitor monitor) throws ScmCommunicationException, IOException {
      monitor.beginTask("Processing stdout", 100);
      // Parse stdout into chunks *before* logging in and retrying the command
      // Supports the situation when stdout contains a Perforce password failure chunk
      CommandChunk[] chunks = CommandChunk.parseChunks(stdout, !useSwitchS());
      // Login and retry get 5 of the 100 units, processing the remaining 95.
      chunks = loginIfNecessary(chunks, new SubProgressMonitor(monitor, 5));
      processChunks(new ArrayTypedInputStream<CommandChunk>(chunks), new SubProgressMonitor(monitor, 95));
      monitor.done();
   }

   /**
    * If the passed chunks contain an error about needing to login, this will do it,
    * re-execute the command and return the resulting chunks. It will remember the
    * ticket so future commands won't need to relogin.
    * 
    * If no options were given to the constructor, this will just do nothing and
    * return the passed chunks.
    * 
    * @param chunks The chunks to examine
    * @return The passed chunks, or a new set if it had to re-execute the command
    * @throws ScmCommunicationException If there's a problem that cannot be automatically fixed
    * @throws CommandLineExeMissingException 
    */
   protected CommandChunk[] loginIfNecessary(CommandChunk[] chunks, IProgressMonitor monitor) throws ScmCommunicationException, CommandLineExeMissingException {
      // Null or empty input is returned unchanged. Only the first chunk is checked for a login
      // error.
      if (ArrayUtils.isEmpty(chunks))
         return chunks;

      CommandChunk chunk = chunks[0];
      String data = chunk.getData();
      if (chunk.getType() == 2 && options != null) { // 2: stderr chunk
         // Under automatic authentication, a password error switches the shared options to
         // SPECIFY, so the retry and all later commands pass -P. A blank password cannot be
         // retried and raises PerforceNeedPasswordException.
         if (options.authMode == CommandLineClientOptions.AuthMode.AUTO && PerforceSystem.PASSWORD_INVALID_OR_UNSET_ERROR.matcher(data).find()) {
            // Password invalid or unset with automatic authentication: retry with the password specified
            if (StringUtils.isBlank(options.password))
               throw new PerforceNeedPasswordException(data);

            options.authMode = CommandLineClientOptions.AuthMode.SPECIFY;
            PerforceWrapperCommand retry = new PerforceWrapperCommand(this, true);
            CommandLine.executeCommandLine(retry, monitor);
            // use the stderr of the retried command instead of the original one
            stderrOverride = retry.getStderr();
            return retry.getChunks();
         } else if (PerforceSystem.PASSWORD_INVALID_OR_UNSET_ERROR.matcher(data).find()
               || PASSWORD_NOT_ALLOWED_ERROR.matcher(data).find()
               || PerforceSystem.SESSION_EXPIRED_ERROR.matcher(data).find()
               || PerforceSystem.SESSION_LOGGED_OUT_ERROR.matcher(data).find()) {
            
            // For the other login errors, a ticket is fetched with the password and stored.
            // Because -P prefers the ticket, the retry and later commands authenticate with it.
            if (StringUtils.isBlank(options.password))
               throw new PerforceNeedPasswordException(data);
            
            monitor.beginTask("Getting Perforce Ticket", 100);
            PerforceCommandLogin login = PerforceCommandLogin.createGetTicketCommand(options);
            CommandLine.executeCommandLine(login, new SubProgressMonitor(monitor, 5));
            
            // Save the ticket in case future commands don't require re-authentication
            options.ticket = login.getTicket();
            options.authMode = CommandLineClientOptions.AuthMode.SPECIFY;
            PerforceWrapperCommand retry = new PerforceWrapperCommand(this, false);
            CommandLine.executeCommandLine(retry, new SubProgressMonitor(monitor, 95));
            monitor.done();

            // use the stderr of the retried command instead of the original one
            stderrOverride = retry.getStderr();
            return retry.getChunks();
         }
      }
      monitor.done();
      return chunks;
   }

   @Override
   public final void processStderr(String[] stderr) throws IOException, ScmCommunicationException {
      // stderrOverride is null until a retry has run.
      doProcessStderr(ObjectUtils.defaultIfNull(stderrOverride, stderr));
   }

   public void doProcessStderr(String[] stderr) throws IOException, ScmCommunicationException {
      super.processStderr(stderr);
   }

   protected final CommandLineClientOptions getCommandLineOptions() {
      return options;
   }

   /**
    * Convenience function to assert that there are no error chunks. If there's <b>any</b> error chunk,
    * this will throw ScmCommunicationException with the error message(s)
    * 
    * @param chunks  The chunks to search through
    * @param message The message to use in the ScmCommunicationException. Will be combined
    *                with the string of all the error chunks.
    * @throws ScmCommunicationException If there's a failure to process the command
    */
   protected static final void assertNoErrors(List<CommandChunk> chunks, String message) throws ScmCommunicationException {
      // A stderr chunk anywhere in the list counts as an error, not only the first one.
      List<String> errors = null;
      for (CommandChunk chunk : chunks) {
         if (2 == chunk.getType()) { // 2: stderr chunk
            if (errors == null)
               errors = new ArrayList<String>();
            errors.add(chunk.getData());
         }
      }

      // One error gives "message: err". Several give "message:\nerr1\nerr2".
      if (errors != null && !errors.isEmpty())
         throw new ScmCommunicationException(message + ":" + (errors.size() > 1 ? "\n" : " ") + StringUtils.join(errors.toArray(), '\n'));
   }

   /** A regular expression to find "Password not allowed at this server security level, use 'p4 login'" errors in Perforce output */
   private static final Pattern PASSWORD_NOT_ALLOWED_ERROR = Pattern.compile(
         "Password not allowed at this server security level, use 'p4 login'", Pattern.CASE_INSENSITIVE);

   /** 
    * The client version at or after which Perforce commands can be provided with a command character set on the command-line
    */
   private static final PerforceServerVersion FIRST_CLIENT_VERSION_SUPPORTING_COMMAND_CHARSET = new PerforceServerVersion(2005, 2, 0);

   private static final Log LOG = LogFactory.getLog(PerforceCommandBase.class);

   private String[] stderrOverride;

}
