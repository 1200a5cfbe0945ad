package com.welvitro.ccollab.datamodel;

public class ReportTemplate extends EngineObjectBase<ReportTemplate, ReportTemplateData> {

	public ReportTemplate(Engine engine, ReportTemplateData data) {
		super(engine, data);
	}

	@Override
	public String toString() {
		return getTitle() + " " + getFilename();
	}
	
	public String getTitle() {
		return data.title;
	}

	public void setTitle(String title) {
		data.title = title;
	}

	public String getDescription() {
		return data.description;
	}

	public void setDescription(String description) {
		data.description = description;
	}

	public ReportCategory getCategory() {
		return getEngine().loadEngineObjectById(ReportCategory.class, data.categoryId);
	}

	public void setCategory(ReportCategory category) {
		data.categoryId = category.getId();
	}

	public Boolean isDateFiltered() {
		// Only CHAR_Y counts as true, so a null or any other stored value reads as false and this
		// never returns null.
		return Engine.CHAR_Y.equals(data.dateFiltered);
	}

	public void setDateFiltered(Boolean dateFiltered) {
		// A null argument leaves the stored flag unchanged.
		if (dateFiltered != null) {
			data.dateFiltered = dateFiltered ? Engine.CHAR_Y : Engine.CHAR_N;
		}
	}

	public String getFilename() {
		return data.fileName;
	}

	public ReportFilter[] getReportFilters() {
		// Returns at most 100 filters.
		return getEngine().reportFiltersFind(100, this).toArray(new ReportFilter[0]);
	}

	/**
	 * First sort by category and then by the base ordering.
	 *
	 * @param t The ReportTemplate to which this object is compared.
	 */
	@Override
	public int compareTo(ReportTemplate t)
	{
		// make sure that if t and this are equal this always is 0
		if(t.equals(this)) {
			return 0;
		} else {
			// Templates in different categories order by category alone, and the base ordering
			// only breaks ties within one category.
			int categoryComparison = getCategory().compareTo(t.getCategory());
			if(categoryComparison == 0) {
				return super.compareTo(t);
			} else {
				return categoryComparison;
			}
		}
	}

}
