/*
 * Base for commands that read data through the RtcSystem SCM connection and print it as JSON. Like
 * the GUI commands, they need no login and force quiet and non-interactive mode. executeJson
 * chooses System.out or the -o stream, gets a client configuration from requireScm, asks the
 * subclass's getScmData for one object and writes it with Jackson. On failure a JSONError is
 * written to the same stream and the exception is wrapped in CollabClientException. The monitor is
 * marked done in every case.
 */
package com.welvitro.ccollab.client.commands.scm;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICliCommand;
import com.welvitro.ccollab.client.commands.argrefs.IOutputStreamRef;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.scm.impl.rtc.RtcClientConfiguration;
import com.welvitro.scm.impl.rtc.RtcSystem;

import java.io.OutputStream;
import java.text.SimpleDateFormat;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractScmCommand extends Command implements ICliCommand {

    private static final String OUTPUT_FILE_OPTION_DESCRIPTION = "Specify full path to file where the extracted work items will be stored, or '-' " +
            "to output workitems to the STDOUT stream";

    /**
     * Null when -o is not given, in which case output goes to System.out.
     */
    private IOutputStreamRef outputFile;

    @Override
    public boolean needsLogin() {
        return false;
    }

    @Override
    public boolean overrideQuiet() {
        return true;
    }

    @Override
    public boolean overrideNonInteractive() {
        return true;
    }

    @ValidateBean.Optional
    @ValidateBean.Token("o")
    @ValidateBean.Description(OUTPUT_FILE_OPTION_DESCRIPTION)
    public void setOutputFile(IOutputStreamRef outputFile) {
        this.outputFile = outputFile;
    }

    public IOutputStreamRef getOutputFile() {
        return outputFile;
    }

    protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
        try {
            OutputStream stream = null;
            try {
                if (getOutputFile() == null) {
                    stream = System.out;
                } else {
                    stream = getOutputFile().getOutputStream();
                }
                ObjectMapper mapper = createObjectMapper();
                // try-with-resources closes the configuration whether writing succeeds or fails.
                // If requireScm returns another type, the cast fails inside the try, and that
                // exception is reported as a JSON error too.
                try (RtcClientConfiguration scmClientConfiguration = (RtcClientConfiguration) requireScm(RtcSystem.INSTANCE, monitor)) {
                    Object scmData = getScmData(scmClientConfiguration, monitor);
                    mapper.writeValue(stream, scmData);
                } catch (Exception ex) {
                    // The error is serialized to the same stream the data would have gone to, then
                    // rethrown so the outer catch wraps it.
                    mapper.writeValue(stream, new JSONError(ex));
                    throw ex;
                }
            } finally {
                // Only a stream that came from the ref is closed, through the ref's own
                // closeStream; System.out stays open.
                if (getOutputFile() != null) {
                    getOutputFile().closeStream(stream);
                }
            }
        } catch (Exception ex) {
            throw new CollabClientException(ex);
        } finally {
            monitor.done();
        }
    }

    protected abstract Object getScmData(RtcClientConfiguration scmClientConfiguration, IProgressMonitor monitor) throws CollabClientException;

    private ObjectMapper createObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Dates come out as local time with an ISO-style offset; XXX writes offsets such as
        // +02:00, or Z for zero.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        mapper.setDateFormat(dateFormat);
        // With AUTO_CLOSE_TARGET off, writeValue never closes the stream, so a second write (the
        // error after a failure) can still reach it.
        mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
        return mapper;
    }

    /**
     * Error payload written on failure: both code and message carry the throwable's message, and
     * data carries its stack trace array.
     */
    static class JSONError implements com.welvitro.jsonrpc.Error {
        private Throwable throwable;

        public JSONError(Throwable throwable) {
            this.throwable = throwable;
        }

        public String getCode() {
            return throwable.getMessage();
        }

        public String getMessage() {
            return throwable.getMessage();
        }

        public Object getData() {
            return throwable.getStackTrace();
        }
    }
}
