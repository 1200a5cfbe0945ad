/*
 * Renders the administration list of review templates as an HTML title box holding a four-column
 * table: icon, name, description and action links. The caller builds the list with the engine and
 * a parent URL, sets the templates, then calls emit or emitForJiraConfiguration; both throw if no
 * templates were set. Each mode first sorts templates into two id-ordered sets, then appends one
 * set's rows and then the other's. Every action link is the parent URL plus a templateId and an
 * action parameter.
 */
package com.welvitro.ccollab.html;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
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

public class ReviewTemplateList implements IHtmlObject {
	/**
	 * Left null until setReviewTemplates is called; both emit methods check it before drawing
	 * anything.
	 */
	List<ReviewTemplate> templates;
	String parentUrl;
	private Engine engine;

	public ReviewTemplateList(Engine engine, String parentUrl) {
		this.engine = engine;
		this.parentUrl = parentUrl;
	}

	public void setReviewTemplates(List<ReviewTemplate> templates) {
		this.templates = templates;
	}

	public void emit(HtmlWriter output) throws IOException {
		// Fails fast rather than drawing an empty box, so setReviewTemplates must come before
		// emit.
		if ( templates == null )
			throw new IllegalStateException("Templates must be specified before calling emit.");

		CommonHtml.printTitleBoxStart(output, "Review Templates");
		// The toolbar link appends "&action=new" to parentUrl, so parentUrl is expected to already
		// carry a query string.
		CommonHtml.printTitleBoxToolbarItem(output, null, IconImage.FORM_ADD, "New Template", "Create a new review template", parentUrl + "&action=new");
		CommonHtml.printTitleBoxStartContent(output);
		getDataTable().print(output, engine, CollabReusable.getDefaultTextDecorator());

		CommonHtml.printTitleBoxEnd(output);
	}

	public void emitForJiraConfiguration(HtmlWriter output) throws IOException {
		if ( templates == null )
			throw new IllegalStateException("Templates must be specified before calling emit.");

		CommonHtml.printTitleBoxStart(output, "Review Templates");
		CommonHtml.printTitleBoxStartContent(output);
		getDataTableForJiraConfiguration().print(output, engine, CollabReusable.getDefaultTextDecorator());
		CommonHtml.printTitleBoxEnd(output);
	}

	/**
	 * Builds the Jira variant: the same columns, but rows are grouped by whether the template uses
	 * the "JIRA Project" review field, not by whether the template is active.
	 */
	private DataTable getDataTableForJiraConfiguration() {
		DataTable result = new DataTable();
		result.addColumn( new DataColumnHtmlObject());
		result.addColumn( new DataColumn("Name")).setLeftBorderStyleBit(1, false);
		result.addColumn( new DataColumnFormatted("Description"));
		result.addColumn( new DataColumnAction());

		// The arguments are swapped, so sets using this comparator iterate in the reverse of
		// CompareUtils order on ids. A TreeSet treats two templates with equal ids as one, so only
		// the first one added is kept.
		Comparator<ReviewTemplate> BY_ID = new Comparator<ReviewTemplate>() {
			public int compare(ReviewTemplate x, ReviewTemplate y) {
				return CompareUtils.compare(y.getId(), x.getId());
			}
		};

		Set<ReviewTemplate> enabledJiraProjectTemplates = new TreeSet<ReviewTemplate>(BY_ID);
		Set<ReviewTemplate> disabledJiraProjectTemplates = new TreeSet<ReviewTemplate>(BY_ID);

		// Only the first description returned is used. If none are found, every template is
		// treated as lacking the field.
		List<MetaDataDescription> metaDataList = engine.metaDataDescriptionsFind(1, "AdminReviewFields", "JIRA Project");

		if (metaDataList.isEmpty()) {
			disabledJiraProjectTemplates.addAll(templates);
		} else {
			MetaDataDescription metaDataDescription = metaDataList.get(0);
			for( ReviewTemplate template : templates ){

				// A template counts as Jira-enabled when its review field list, fetched with the
				// true flag, contains that description.
				if (template.getReviewFieldDescriptions(true).contains(metaDataDescription)) {
					enabledJiraProjectTemplates.add(template);
				} else {
					disabledJiraProjectTemplates.add(template);
				}
			}
		}

		// Templates without the field are listed before templates that have it, the reverse of the
		// order used by getDataTable.
		displayTemplateListForJiraConfiguration(disabledJiraProjectTemplates, false, result);
		displayTemplateListForJiraConfiguration(enabledJiraProjectTemplates, true, result);
		return result;
	}

	private DataTable getDataTable() {
		DataTable result = new DataTable();
		result.addColumn( new DataColumnHtmlObject());
		result.addColumn( new DataColumn("Name")).setLeftBorderStyleBit(1, false);
		result.addColumn( new DataColumnFormatted("Description"));
		result.addColumn( new DataColumnAction());

		Comparator<ReviewTemplate> BY_ID = new Comparator<ReviewTemplate>() {
			public int compare(ReviewTemplate x, ReviewTemplate y) {
				return CompareUtils.compare(y.getId(), x.getId());
			}
		};

		// Both sets use the reversed-id comparator, so each group is ordered the same way.
		Set<ReviewTemplate> enabledReviewTemplates = new TreeSet<ReviewTemplate>(BY_ID);
		Set<ReviewTemplate> disabledReviewTemplates = new TreeSet<ReviewTemplate>(BY_ID);

		for( ReviewTemplate template : templates ){
			if (template.isActive()) {
				enabledReviewTemplates.add(template);
			} else {
				disabledReviewTemplates.add(template);
			}
		}

		// Active templates are listed first, then inactive ones.
		displayTemplateList(enabledReviewTemplates, result);
		displayTemplateList(disabledReviewTemplates, result);
		return result;
	}

	private void displayTemplateList(Set<ReviewTemplate> reviewTemplates, DataTable result) {
		for( ReviewTemplate template : reviewTemplates ){
			// For example, a parentUrl of "admin?tab=t" and id 7 give "admin?tab=t&templateId=7",
			// and each action then adds "&action=...".
			String templateUrl = parentUrl + "&templateId=" + template.getId();
			// Each row has an Edit link plus one toggle. The toggle reads "Disable" for an active
			// template and "Enable" otherwise.
			result.addRow(new ReviewTemplateIcon(template),
					template.getName(),
					template.getDescription(),
					new IAction[] {
							new ActionBase("Edit", templateUrl + "&action=edit", "Edit this template"),
							template.isActive() ? new ActionBase("Disable", templateUrl + "&action=disable", "Disable this template") : new ActionBase("Enable", templateUrl + "&action=enable", "Enable this template")
					}
			);
		}
	}

	private void displayTemplateListForJiraConfiguration(Set<ReviewTemplate> reviewTemplates, boolean enabled, DataTable result) {
		for( ReviewTemplate template : reviewTemplates ){
			// The Jira rows carry only the toggle, and it follows the enabled argument (field
			// membership), not isActive. The icon, by contrast, still shows isActive.
			String templateUrl = parentUrl + "&templateId=" + template.getId();
			result.addRow(new ReviewTemplateIcon(template),
					template.getName(),
					template.getDescription(),
					new IAction[] {
							enabled ? new ActionBase("Disable", templateUrl + "&action=disable", "Disable this template") : new ActionBase("Enable", templateUrl + "&action=enable", "Enable this template")
					}
			);
		}
	}

	/**
	 * Picks the normal or the disabled form image from isActive, with a matching "Enabled" or
	 * "Disabled" title.
	 */
	private static class ReviewTemplateIcon extends Icon {
		private ReviewTemplateIcon(ReviewTemplate template) {
			super(template.isActive() ? IconImage.FORM : IconImage.FORM_DISABLED, CollabReusable.getContextPath());
			setEncodedTitle(template.isActive() ? "Enabled" : "Disabled");
		}
	}
}
