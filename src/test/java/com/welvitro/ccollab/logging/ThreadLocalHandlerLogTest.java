package com.welvitro.ccollab.logging;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * A commons-logging line reaches the log4j file appender that the server's listener looks up by name,
 * and the java.util.logging handler that a request thread adds (the JSON API's debug log).
 */
public class ThreadLocalHandlerLogTest {

	@Test
	public void commonsLoggingWritesToTheLog4jFileAndTheThreadsHandler() throws Exception {
		Log log = LogFactory.getLog(ThreadLocalHandlerLogTest.class);
		ByteArrayOutputStream threadLog = new ByteArrayOutputStream();
		StreamHandler handler = new StreamHandler(threadLog, new SimpleFormatter());
		handler.setLevel(Level.ALL);

		ThreadLocalHandlerLog.addThreadLocalHandler(handler);
		try {
			log.warn("routed through log4j");
		} finally {
			ThreadLocalHandlerLog.removeThreadLocalHandler(handler);
		}
		handler.flush();

		assertTrue(threadLog.toString(StandardCharsets.UTF_8).contains("routed through log4j"));
		FileAppender file = (FileAppender) Logger.getRootLogger().getAppender("CodeCollaborator");
		String written = new String(Files.readAllBytes(new File(file.getFile()).toPath()), StandardCharsets.UTF_8);
		assertTrue(written.contains("routed through log4j"));
	}
}
