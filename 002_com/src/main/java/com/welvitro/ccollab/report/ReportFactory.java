package com.welvitro.ccollab.report;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.ReportFilter;
import com.welvitro.ccollab.datamodel.ReportTemplate;
import com.welvitro.ccollab.datamodel.User;
import org.apache.commons.lang3.ArrayUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReportFactory {
	private static final Log log = LogFactory.getLog(ReportFactory.class);

	/**
	 * Returns null rather than throwing when the template resource is missing or cannot be
	 * compiled; the cause is only logged, and populateReport turns the null into a
	 * ReportException.
	 */
	private JasperReport loadReport(ReportTemplate reportTemplate) {
		JasperReport result = null;
		InputStream templateInputStream = getTemplateInputStream(reportTemplate);
		if (templateInputStream == null) {
			log.error("Report template file could not be located:  " + reportTemplate.getFilename());
		} else {
			try {

				result = JasperCompileManager.compileReport(templateInputStream);
			} catch (JRException jre) {
				log.error("Could not load report: " + reportTemplate.getTitle() + " at " +
						reportTemplate.getFilename(), jre);
			} finally {
				try {
					templateInputStream.close();
				} catch (IOException ioe) {
					log.warn("Could not close report template: " + reportTemplate.getFilename(), ioe);
				}
			}
		}
		return result;
	}

	private InputStream getTemplateInputStream(ReportTemplate reportTemplate) {
		ClassLoader loader = getClass().getClassLoader();
		// Template filenames are looked up on the classpath under this fixed prefix, as the report
		// design (.jrxml) that the stored name of the compiled report (.jasper) stands for; a
		// missing resource yields a null stream, not an exception.
		String reportName = "com/welvitro/report/" + reportTemplate.getFilename().replace(".jasper", ".jrxml");
		return loader.getResourceAsStream(reportName);
	}

	/**
	 * Populates a Jasper Report using data from the report's data source and the filter values provided via the map.
	 *
	 * @param engine
	 * @param id
	 * @param filterParameters
	 * @param paginated
	 * @param user
	 *
	 * @return Populated report object
	 *
	 * @throws ReportException
	 */
	public JasperPrint populateReport(Engine engine, int id, Map<String, String[]> filterParameters,
			boolean paginated,
			User user) throws ReportException {
		ReportTemplate template = loadReportTemplate(engine, id);
		return populateReport(engine, template, filterParameters,
				paginated, user);
	}

	public JasperPrint populateReport(Engine engine, ReportTemplate template,
			Map<String, String[]> filterParameters, boolean paginated,
			User user) throws ReportException {
		JasperReport jasperReport = loadReport(template);
		if (jasperReport == null) {
			throw new ReportException("Report definition file missing: " + template.getTitle());
		}
		TimeZone tz = user.getTimeZone();
		Map<String, Object> parameters = getParameterMap(engine, template, filterParameters, tz);
		// The flag is added only for unpaginated output; when it is absent, Jasper keeps its
		// normal pagination.
		if (!paginated) {
			parameters.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
		}
		log.info("User " + user.getLogin() + " ran the " + template.getTitle() + " report");
		// The data source receives the same map that is later passed to fillReport, including the
		// filter values and the pagination flag.
		JRDataSource dataSource = ReportDataSourceFactory.getDataSource(engine, template.getFilename(),
				parameters, user);
		if (dataSource != null) {
			try {
				return JasperFillManager.fillReport(jasperReport, parameters, dataSource);
			} catch (JRException je) {
				// Jasper Reports encountered an error filling report.
				log.warn("Jasper Reports encountered an error populating report: " + template.getTitle());
				// Rebuilds the parameter map from the same inputs instead of reusing the one
				// passed to fillReport, so the dump never includes IS_IGNORE_PAGINATION.
				dumpFilters(engine, template, filterParameters, tz);
				log.warn("Jasper Error", je);
				throw new ReportException("Error occurred populating report.", je);
			}
		} else {
			log.error("No data source found for report: " + template.getFilename());
			throw new ReportException("No data source found populating report.");
		}
	}

	/**
	 * Returns the filters of the report template with the given id, including the start and end date
	 * filters for date-filtered reports.
	 *
	 * @param engine
	 * @param id
	 * @param timezone
	 *
	 * @return
	 */
	public List<IFilter> getReportFilters(Engine engine, int id, TimeZone timezone) throws ReportException {
		ReportTemplate template = loadReportTemplate(engine, id);
		return getReportFilters(template, timezone);
	}

	/**
	 * The order is fixed: StartDate and EndDate come first for date-filtered templates, then the
	 * template's own filters in the order it returns them.
	 */
	public List<IFilter> getReportFilters(ReportTemplate template, TimeZone timezone) {
		ArrayList<IFilter> result = new ArrayList<IFilter>();
		Boolean isDateFiltered = template.isDateFiltered();
		if (isDateFiltered) {
			FilterDate startFilter = new FilterDate(timezone);
			startFilter.setDefaultValue(startFilter.getDefaultStartDate());
			startFilter.setParameterName("StartDate");
			startFilter.setName("StartDate");
			startFilter.setTitle("Start Date");
			result.add(startFilter);
			FilterDate endFilter = new FilterDate(timezone);
			endFilter.setDefaultValue(endFilter.getDefaultEndDate());
			endFilter.setParameterName("EndDate");
			endFilter.setName("EndDate");
			endFilter.setTitle("End Date");
			result.add(endFilter);
		}
		ReportFilter[] filters = template.getReportFilters();
		for (ReportFilter filter : filters) {
			IFilter reportFilter = getFilter(filter);
			if (reportFilter != null) {
				result.add(reportFilter);
			}
		}
		return result;
	}

	private ReportTemplate loadReportTemplate(Engine engine, int id) {
		return engine.loadEngineObjectById(ReportTemplate.class, id);
	}

	/**
	 * ReportTitle and Engine are always present. Each filter gets one entry under its parameter
	 * name. Only the first submitted value is used, and a missing key or an empty array falls back
	 * to the filter's default.
	 */
	private Map<String, Object> getParameterMap(Engine engine, ReportTemplate template,
			Map<String, String[]> filterParameters, TimeZone timezone) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("ReportTitle", template.getTitle());
		result.put("Engine", engine);
		for (IFilter filter : getReportFilters(template, timezone)) {
			String[] paramValues = filterParameters.get(filter.getName());
			if (!ArrayUtils.isEmpty(paramValues)) {
				String filterInputValue = paramValues[0];
				result.put(filter.getParameterName(), filter.getParameterValue(filterInputValue));
			} else {
				result.put(filter.getParameterName(), filter.getParameterValue(filter.getDefaultValue()));
			}
		}
		return result;
	}

	private void dumpFilters(Engine engine, ReportTemplate template,
			Map<String, String[]> filterParameters, TimeZone timezone) {
		Map<String, Object> parameters = getParameterMap(engine, template, filterParameters, timezone);
		for (Map.Entry<String, Object> entry : parameters.entrySet()) {
			log.warn("Report Parameter: " + entry.getKey() + " : " + entry.getValue());
		}
	}

	/**
	 * Returns null when the class cannot be found or instantiated; the error is logged, not
	 * thrown.
	 */
	public IFilter getFilter(ReportFilter filter) {
		IFilter result = null;
		String className = filter.getClassName();
		try {
			// The stored class name must name a class with an accessible no-argument constructor.
			// A class that does not implement IFilter fails the cast with a ClassCastException,
			// which is not caught here.
			Class klass = Class.forName(className);
			result = (IFilter) klass.newInstance();
			result.setDefaultValue(filter.getDefaultValue());
			result.setParameterName(filter.getParameterName());
			result.setName(filter.getParameterName()); // HTML will use same name as internal param for now
			result.setTitle(filter.getTitle());
		} catch (ClassNotFoundException cnfe) {
			log.error("Could not load class for " + className, cnfe);
		} catch (InstantiationException ie) {
			log.error("Could not instantiate class for " + className, ie);
		} catch (IllegalAccessException iae) {
			log.error("Could not instantiate class for " + className, iae);
		}
		return result;
	}
}
