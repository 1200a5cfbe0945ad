package com.welvitro.ccollab.dynreport;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputCheckbox;
import com.welvitro.html.form.InputDateFilter;
import com.welvitro.html.form.InputStringFilter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of a dynamic report as the values of its configuration form ("reportConfig"): a
 * canned report is a link to the report page with these values, and a run report reads them back
 * from its form.
 */
public class ReportState {

	private static final String FORM_NAME = "reportConfig";

	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public void setReportTitle(String title) {
		values.put("reportTitle", title);
	}

	public void setColumnVisibility(IDbColumn column, boolean visible) {
		InputCheckbox input = InputCheckbox.create(column.getToken() + "Vis");
		input.setChecked(visible);
		put(input);
	}

	/**
	 * Sort key k (from 0) is the column, in the direction given.
	 */
	public void setColumnOrdering(int k, IDbColumn column, boolean ascending) {
		values.put(sortName(k) + "Item", column.getToken());
		values.put(sortName(k) + "Type", ascending ? "asc" : "desc");
	}

	/**
	 * @return the token of the column of sort key k, or null if none is set
	 */
	public String getColumnOrderingToken(int k) {
		return values.get(sortName(k) + "Item");
	}

	/**
	 * @return whether sort key k is ascending
	 */
	public boolean getColumnOrderingDirection(int k) {
		return "asc".equals(values.get(sortName(k) + "Type"));
	}

	/**
	 * Sets a filter whose input is a single choice to the choice with the value.
	 */
	public void setChoiceFilter(IDbFilter filter, String value) {
		values.put(filter.getToken(), value);
	}

	public void setStringFilter(IDbFilter filter, InputStringFilter.FilterType type, String target) {
		values.put(filter.getToken() + "Type", type.getValue());
		values.put(filter.getToken() + "Target", target);
	}

	/**
	 * Sets a filter whose input is a range of days; either bound may be null.
	 */
	public void setDateFilter(IDbFilter filter, Calendar low, Calendar high, Engine engine) {
		setDateFilter(filter, low == null ? null : low.getTime(), high == null ? null : high.getTime(), engine);
	}

	public void setDateFilter(IDbFilter filter, Date low, Date high, Engine engine) {
		InputDateFilter input = (InputDateFilter) filter.getFormInput(engine);
		input.setValues(low, high);
		values.putAll(input.getFormData(true));
	}

	/**
	 * Sets a filter whose input is a range of whole numbers, named after the filter with "Low" and
	 * "High" added; either bound may be null.
	 */
	public void setIntegerFilter(IDbFilter filter, Integer low, Integer high) {
		values.put(filter.getToken() + "Low", low == null ? "" : low.toString());
		values.put(filter.getToken() + "High", high == null ? "" : high.toString());
	}

	/**
	 * Takes the values the form holds now.
	 */
	public void loadStateFromForm(Form form) {
		values.clear();
		form.getFormData(values, true, false);
	}

	/**
	 * @return the settings as URL parameters, marked as a submission of the configuration form
	 */
	public String getStateAsQueryString() {
		StringBuilder query = new StringBuilder();
		try {
			for (Map.Entry<String, String> value : values.entrySet()) {
				query.append(URLEncoder.encode(value.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(value.getValue() == null ? "" : value.getValue(), "UTF-8")).append('&');
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return query.append("formSubmitted").append(FORM_NAME).append("=1").toString();
	}

	private void put(IFormInput input) {
		if (input.getValue() == null)
			values.remove(input.getName());
		else
			values.put(input.getName(), input.getValue());
	}

	private static String sortName(int k) {
		return "sort" + k;
	}
}
