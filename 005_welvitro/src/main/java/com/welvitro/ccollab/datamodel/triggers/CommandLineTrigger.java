package com.welvitro.ccollab.datamodel.triggers;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.DataModelStringReplacements;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Notification;
import com.welvitro.ccollab.datamodel.Phase;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ICommandLineBinary;
import com.welvitro.util.commons.ArrayUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Implements ITriggers to run a command-line script.  The arguments are returned through {@link CollabTrigger#getRawParameters()}.
 * Performs all the logging for actual execution of the command-line script.
 * <p>
 * The standard output of the script is processed as XML commands; standard error output is logged.
 */
public class CommandLineTrigger implements ITriggers {
	/**
	 * The timeout value for how long to wait for the trigger command to run, in milliseconds
	 */
	public static final long PROCESS_TIMEOUT_MS = 30000;  // 30 seconds

	/**
	 * Accepts an array of arguments.  The first element in this array is this
	 * executable that is to be run locally.  The rest of the elements are
	 * arguments passed to it.
	 */
	public CommandLineTrigger( final String args[] ) {
		// break out the list into the executable and the argument list
		this.executable = (args.length >= 1) ? args[0] : "";
		// With one element, args is empty. With none, the executable is empty and execute does
		// nothing.
		this.args = (args.length >= 2) ? (String[]) ArrayUtils.subarray( args, 1, args.length ) : ArrayUtils.EMPTY_STRING_ARRAY;
	}

	public void reviewCreated(final Review review) {
		execute( review, review.getCreator(), null, null, null );
	}

	/**
	 * Runs the same command as reviewPhaseChanged, before the change. Both pass the previous phase
	 * to the replacements.
	 */
	public void reviewPhaseChanging(final Review review, final Phase oldPhase, final Phase newPhase, final User actor ) {
		DataModelStringReplacements replacements = new DataModelStringReplacements( review, actor, null, null, null, null );
		replacements.setPreviousPhase( oldPhase );
		execute( replacements.getEngine(), replacements.getReplacementStrings( args ) );
	}

	public void reviewPhaseChanged(final Review review, final Phase oldPhase, final Phase newPhase, final User actor ) {
		DataModelStringReplacements replacements = new DataModelStringReplacements( review, actor, null, null, null, null );
		replacements.setPreviousPhase( oldPhase );
		execute( replacements.getEngine(), replacements.getReplacementStrings( args ) );
	}

	public void addedFiles(final Review review, final Changelist changelist ) {
		execute( review, null, changelist, null, null );
	}

	public void notificationSent(final Notification notif) {
		execute( notif.getReview(), notif.getUser(), null, null, null );
	}

	public void defectActivity(final User actor, final Defect defect) {
		execute( null, null, null, defect, actor );
	}

	public void userCreated(final User user) {
		execute( null, user, null, null, null );
	}

	/**
	 * Executes this code with the given parameter values.
	 */
	private void execute( final Review review, final User user, final Changelist changelist, final Defect defect, final User actor ) {
		DataModelStringReplacements replacements = new DataModelStringReplacements( review, user, null, changelist, defect, actor );
		// Placeholder replacement applies to args only; the executable runs as stored.
		execute( replacements.getEngine(), replacements.getReplacementStrings(args) );
	}

	private void execute( final Engine engine, List<String> formattedArgs ) {
		// No executable means no trigger is configured, so it returns without logging.
		if( StringUtils.isEmpty( executable ) ) {
			return;
		}

		// The engine is needed to apply the XML commands from stdout, so without it the run is
		// logged and skipped.
		if( engine == null ) {
			log.error("not executing command-line script: no Engine object can be located");
			return;
		}

		// Any Throwable from running the command is caught and logged, so a failing trigger never
		// propagates to the code that fired the event.
		try {
			CommandLine.executeCommandLine( new ICommandLineBinary() {
				public Charset getIOCharset() { return null; }  // default

				public void processStdout(byte[] stdout, IProgressMonitor monitor) throws IOException {
					try {
						// Stdout is applied as XML commands to the same engine. Malformed output
						// is logged with its raw text and otherwise ignored.
						new XmlCommander( engine).process(new ByteArrayInputStream(stdout) );
					} catch (XMLStreamException e1) {
						// new String decodes with the platform default charset.
						log.error( "XML streaming exception while executing trigger.  Response was: " + new String(stdout), e1 );
					} catch (XmlCommander.SyntaxException e1) {
						log.error( "XML syntax error while executing trigger.  Response was: " + new String(stdout), e1 );
					}
				}

				// Stderr never fails the trigger; each line is logged as a warning.
				public void processStderr(String[] stderr) throws IOException {
					log.warn("found " + stderr.length + " lines of stderr output from trigger command:");
					for( int k = 0; k < stderr.length; k++ ) {
						log.warn("\t" + stderr[k]);
					}
				}

				// These are the already replaced arguments. The executable goes separately through
				// getExe.
				public List<String> getArgs() { return formattedArgs; }
				
				public String getExe() { return executable; }

				public String getStdin() { return null; }  // none needed

				public Map<String,String> getAdditionalEnvironmentVariables() { return null; }  // none needed

				public File getWorkingDirectory() { return null; }  // default
			}, new NullProgressMonitor(), PROCESS_TIMEOUT_MS );
		}
		catch( final Throwable t ) {
			final StringBuilder message = new StringBuilder( "executing command-line trigger script" );
			log.error( message, t );
		}
	}

	private static final Log log = LogFactory.getLog( CommandLineTrigger.class );

	/**
	 * This is the binary file that will be run.  It is stored as the first argument
	 * in the commandline string.  What this really means is that if there is a
	 * trigger that isn't a binary file, the contents will be stored as the first
	 * commandline element.
	 */
	private final String executable;

	/**
	 * These are the arguments passed in to the command-line-capable binary file.  For
	 * standard command-line interpreters, this is argv parameters, with the first
	 * element of <tt>args</tt> being argv[1] in C.
	 */
	private final String[] args;
}
