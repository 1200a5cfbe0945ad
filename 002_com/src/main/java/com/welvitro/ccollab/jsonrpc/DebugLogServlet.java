/*
 * Serves a JSON service debug log from the Java temp directory as plain text, chosen by the "id"
 * request parameter, and then deletes it. The id is placed into "json-service%s.log", so id "42"
 * reads "json-service42.log". A missing id gives 400, an id containing a slash, backslash or ".."
 * gives 400, and a file that doesn't exist gives 404.
 */
package com.welvitro.ccollab.jsonrpc;

import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.SystemUtils;

public class DebugLogServlet extends HttpServlet
{
	private static final String LOG_ID = "id";
	private static final String FILE_FORMAT = "json-service%s.log";

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String logId = request.getParameter(LOG_ID);
		if (Strings.isNullOrEmpty(logId))
		{
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Required parameter missing: " + LOG_ID);
			return;
		}

		// reject ids that could point outside the temp directory
		if (logId.contains("/") || logId.contains("\\") || logId.contains(".."))
		{
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		File parentDir = SystemUtils.getJavaIoTmpDir();
		File log = new File(parentDir, String.format(FILE_FORMAT, logId));
		if (!log.exists())
		{
			// log has already been deleted or never existed.
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		FileInputStream in= null;
		try
		{
			response.setContentType("text/plain");
			OutputStream out = response.getOutputStream();

			in = new FileInputStream(log);

			byte[] buffer = new byte[8192];
			int read = 0;

			// Copies the file in 8 KB chunks until read returns -1 at end of file.
			while((read=in.read(buffer)) > 0)
			{
				out.write(buffer, 0, read);
			}

			out.flush();
			// finished reading log, so clean it up now.
			log.delete();
		}
		finally
		{
			// Closes the input stream even if writing to the response fails. In that case the
			// delete above is skipped, so the log stays on disk.
			IOUtils.closeQuietly(in);
		}
	}
}
