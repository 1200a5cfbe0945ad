/*
 * Supplies a JasperReports XML exporter for unpaginated report export, under the "xml" file
 * extension and the "XML" display name; it sets nothing on the servlet response or output stream
 * before export.
 */
package com.welvitro.ccollab.report;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.export.JRXmlExporter;

public class XmlReportExportFactory extends AbstractUnpaginatedReportExportFactory {

    public XmlReportExportFactory() {
    }

    @Override
    public String getFileExtension() {
        return "xml";
    }

    @Override
    public JRExporter getExporter() {
        return new JRXmlExporter();
    }

    @Override
    public void prepareResponse(HttpServletResponse response) {
    }

    @Override
    public String getName() {
        return "XML";
    }

    @Override
    public void prepareOutputStream(OutputStream output) throws IOException {
    }
}
