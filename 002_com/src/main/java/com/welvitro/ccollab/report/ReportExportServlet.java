package com.welvitro.ccollab.report;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.rpc.ServletUtils;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperPrint;

/**
 * Special servlet for exporting Jasper Reports to various formats. The report id
 * and the export format are given in the request parameters.
 * 
 */
public class ReportExportServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Global report factory instance.
	 */
	private static final ReportFactory reportFactory = new ReportFactory();

	/**
	 * HTTP servlet body to process export requests.
	 */
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		CollabReusable.init(request);

		// Determine which report to generate
		int reportId = -1;
		String reportIdParameter = request.getParameter("reportid");
		try {
			reportId = Integer.parseInt(reportIdParameter);
		} catch (NumberFormatException e) {
			// Do nothing
		}

		// Generate and send this report off
		Engine engine = null;
		try {
			engine = CollabReusable.getEngine(request);

			// Determine our exporter for the given file format
			final String exportFormat = request.getParameter("format").toLowerCase();
			final IReportExportFactory factory = ReportExportManager.getFactory(exportFormat);
			
			User user = CollabReusable.getCurrentUser();
			if (user == null)
				user = engine.userGetSystem();

			// Generate the report components
			final JasperPrint jasperPrint = reportFactory.populateReport(
				engine,
				reportId,
				request.getParameterMap(),
				factory.isPaginated(),
				user);
			
			// Setup the appropriate exporter and send the report out
			final JRExporter exporter = factory.getExporter();
			
			// Setup the filename
			final String filename = "report." + factory.getFileExtension();

			ServletUtils.setNoCache(response);
			// Be forcible on this one
			response.setContentType("application/x-download");
			factory.prepareResponse(response);
			// Write the attachment
			ServletUtils.setAttachment(response, filename);
			final OutputStream output = response.getOutputStream();
			factory.prepareOutputStream(output);

			// Set the parameters
			exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
			exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, output);
			// Set the encoding
			exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, "UTF-8");
			// Dump the report
			exporter.exportReport();
		} catch (ReportException e) {
			throw new ServletException("Report export failed", e);
		} catch (JRException e) {
			throw new ServletException("Report export failed", e);
		} finally {
			CollabReusable.closeSession(true);
		}
	}
}
