package com.welvitro.ccollab.report;

import com.welvitro.html.form.InputDate;
import com.welvitro.html.form.InputText;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A filter whose parameter is the day entered, as its text (yyyy-MM-dd), the form the report data
 * sources parse.
 */
public class FilterDate extends AbstractFilter {
	private final TimeZone timeZone;

	public FilterDate(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	@Override
	protected InputText createInput() {
		return new InputDate(timeZone);
	}

	public Object getParameterValue(String inputValue) {
		return inputValue == null ? null : inputValue.trim();
	}

	/**
	 * @return the day a month before today
	 */
	public String getDefaultStartDate() {
		return format(-1);
	}

	/**
	 * @return tomorrow, so the day-granular range includes all of today
	 */
	public String getDefaultEndDate() {
		return format(0);
	}

	private String format(int months) {
		Calendar day = Calendar.getInstance(timeZone);
		day.add(Calendar.MONTH, months);
		if (months == 0) {
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		InputDate input = (InputDate) createInput();
		input.setValue(day.getTime());
		return input.getValue();
	}
}
