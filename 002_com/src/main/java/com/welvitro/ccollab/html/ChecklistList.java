/*
 * Renders checklists as an HTML title box with a "New Checklist" toolbar link and a table of icon,
 * name, description and action links. setReviewTemplates must be called before emit, or emit
 * throws IllegalStateException. getDataTable splits the checklists into enabled and disabled sets,
 * each ordered by descending id, and lists the enabled rows first. Each row's links append
 * checklistId and an action parameter to parentUrl.
 */
package com.welvitro.ccollab.html;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Checklist;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.html.ActionBase;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IAction;
import com.welvitro.html.IHtmlObject;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnAction;
import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.html.table.DataColumnHtmlObject;
import com.welvitro.html.table.DataTable;
import com.welvitro.util.CompareUtils;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ChecklistList
	implements IHtmlObject
{
	/**
	 * Stays null until setReviewTemplates is called, and emit refuses to run while it is null.
	 */
	List<Checklist> checklists;

	/**
	 * Links are built by appending "&..." straight onto this, so it is expected to already hold a
	 * query string.
	 */
	String parentUrl;
	private Engine engine;

	public ChecklistList(Engine engine, String parentUrl)
	{
		this.engine = engine;
		this.parentUrl = parentUrl;
	}

	public void setReviewTemplates(List<Checklist> checklists)
	{
		this.checklists = checklists;
	}

	public void emit(HtmlWriter output)
		throws IOException
	{
		if (this.checklists == null)
			throw new IllegalStateException(
				"Checklists must be specified before calling emit.");

		CommonHtml.printTitleBoxStart(output, "Checklists");
		CommonHtml.printTitleBoxToolbarItem(output, null, IconImage.FORM_ADD,
			"New Checklist", "Create a new checklist", this.parentUrl + "&action=new");
		CommonHtml.printTitleBoxStartContent(output);
		getDataTable().print(output, this.engine, CollabReusable.getDefaultTextDecorator());
		CommonHtml.printTitleBoxEnd(output);
	}

	private DataTable getDataTable()
	{
		DataTable result = new DataTable();

		result.addColumn(new DataColumnHtmlObject());
		result.addColumn(new DataColumn("Name")).setLeftBorderStyleBit(1, false);
		result.addColumn(new DataColumnFormatted("Description"));
		result.addColumn(new DataColumnAction());

		// Passing y before x reverses the order, so ids 3, 7, 5 come out as 7, 5, 3. Because the
		// sets are TreeSets on this comparator, two checklists with the same id count as
		// duplicates and only the first is kept.
		Comparator<Checklist> BY_ID = new Comparator<Checklist>()
		{
			public int compare(Checklist x, Checklist y)
			{
				return CompareUtils.compare(y.getId(), x.getId());
			}
		};

		Set<Checklist> enabledChecklists = new TreeSet<Checklist>(BY_ID);
		Set<Checklist> disabledChecklists = new TreeSet<Checklist>(BY_ID);

		// Splitting into two sets before adding rows puts every enabled checklist above every
		// disabled one, whatever the input order.
		for (Checklist checklist : this.checklists)
			if (checklist.isEnabled())
				enabledChecklists.add(checklist);
			else
				disabledChecklists.add(checklist);

		displayChecklistList(enabledChecklists, result);
		displayChecklistList(disabledChecklists, result);

		return result;
	}

	private void displayChecklistList(Set<Checklist> reviewChecklists, DataTable result)
	{
		for (Checklist checklist : reviewChecklists)
		{
			// For checklist 7 the links look like parentUrl + "&checklistId=7&action=edit".
			String templateUrl = this.parentUrl + "&checklistId=" + checklist.getId();
			// The second action toggles the state: an enabled checklist gets a Disable link and a
			// disabled one gets an Enable link.
			result.addRow(new ChecklistIcon(checklist), checklist.getTitle(),
				checklist.getDescription(), new IAction[] {
					new ActionBase("Edit", templateUrl + "&action=edit",
						"Edit this checklist"),
					checklist.isEnabled() ? new ActionBase("Disable",
						templateUrl + "&action=disable", "Disable this checklist")
						: new ActionBase("Enable", templateUrl + "&action=enable",
							"Enable this checklist") });
		}
	}

	private static class ChecklistIcon
		extends Icon
	{

		private ChecklistIcon(Checklist checklist)
		{
			// The image and the hover title both follow the enabled flag: FORM with "Enabled", or
			// FORM_DISABLED with "Disabled".
			super(checklist.isEnabled() ? IconImage.FORM : IconImage.FORM_DISABLED,
				CollabReusable.getContextPath());
			setEncodedTitle(checklist.isEnabled() ? "Enabled" : "Disabled");
		}
	}
}
