/*
 * Collects report columns and filters for the user-visible metadata fields of one category, in the
 * order the engine returns their descriptions. One visitor is reused: each description visits it,
 * which leaves a column matching the field's type, or null for character, date and multi-selection
 * fields, in its column field, which the constructor then reads. Each column reads from its own
 * value table, joined on the field's id and a target id expression given by the caller. String and
 * selection columns also supply a string filter.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.google.common.collect.Iterables;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IMetaDataVisitor;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.MetaDataUtilities;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.IDbFilter;
import com.welvitro.ccollab.dynreport.IDbTable;
import com.welvitro.collections.Pair;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.html.table.DataColumnNumeric;
import com.welvitro.html.table.IDataColumn;
import com.welvitro.util.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MetaDataDynReportInfo {

	private final ArrayList<IDbColumn> columns = new ArrayList<>();
	private final ArrayList<IDbFilter> filters = new ArrayList<>();
	
	/**
	 * sqlTargetId is SQL text, not a value; it is copied unquoted into every join condition, so it
	 * must be an expression the surrounding query can resolve.
	 */
	public MetaDataDynReportInfo(Engine engine, String category, String sqlTargetId) {
		final List<MetaDataDescription> descs = engine.metaDataDescriptionsForCategory(category, true);

        MetaDataColumnCreator columnCreator = new MetaDataColumnCreator(sqlTargetId);
        for (MetaDataDescription desc : Iterables.filter(descs, MetaDataUtilities.USER_VISIBLE_PREDICATE)) {
            desc.visit(columnCreator, null);
            // Reading column right after visit works because every visit method in the creator
            // assigns it, so a column from the previous description never carries over.
            MetaDataColumn column = columnCreator.column;
            if (column != null) {
                columns.add(column);
                IDbFilter filter = column.getFilter();
				if (filter != null) {
					filters.add(filter);
				}
            }
        }
	}

	
	
	public List<IDbColumn> getColumns() {
		return columns;
	}

	public List<IDbFilter> getFilters() {
		return filters;
	}


	/**
	 * Turns one metadata description into its column by type: string and big string get string
	 * columns, integer gets a numeric column, and both selection kinds get a select column over
	 * the integer value table.
	 */
	private static final class MetaDataColumnCreator implements IMetaDataVisitor {

		@Override
		public void visitStringCustomField(
				MetaDataDescription metaDataDescription, MetaDataObject context) {
			this.column = new MetaDataColumnString(metaDataDescription, sqlTargetId);
		}

		@Override
		public void visitBigStringCustomField(
				MetaDataDescription metaDataDescription, MetaDataObject context) {
			this.column = new MetaDataColumnStringBig(metaDataDescription, sqlTargetId);
		}
		

		@Override
		public void visitCharacterCustomField(
				MetaDataDescription metaDataDescription, MetaDataObject context) {
			// Character, date and multi-selection fields get no column, so they appear neither in
			// columns nor in filters.
			this.column = null;
		}

		@Override
		public void visitDateCustomField(
				MetaDataDescription metaDataDescription, MetaDataObject context) {
			this.column = null;
		}

		@Override
		public void visitIntegerCustomField(
				MetaDataDescription metaDataDescription, MetaDataObject context) {
			this.column = new MetaDataColumnInteger(metaDataDescription, sqlTargetId);
		}

		@Override
		public void visitSelectionCustomField(
				MetaDataDescription metaDataDescription, MetaDataObject context) {
			this.column = new MetaDataColumnSelect(metaDataDescription, sqlTargetId);
		}

		@Override
		public void visitTreeSelectionCustomField(
				MetaDataDescription metaDataDescription, MetaDataObject context) {
			this.column = new MetaDataColumnSelect(metaDataDescription, sqlTargetId);
		}
		
		@Override
		public void visitMultiSelectionCustomField(
				MetaDataDescription metaDataDescription, MetaDataObject context) {
			this.column = null;
		}

		/**
		 * Output of the most recent visit; null means the field type gets no column.
		 */
		public MetaDataColumn column = null;
		public final String sqlTargetId;

		public MetaDataColumnCreator(String sqlTargetId) {
			this.sqlTargetId = sqlTargetId;
		}

	}



	private static abstract class MetaDataColumn implements IDbColumn {

		public MetaDataColumn(MetaDataDescription desc, MetaDataValueTable table) {
			this.desc = desc;
			this.table = table;
		}

		private final MetaDataDescription desc;
		private final MetaDataValueTable table;

		/**
		 * Builds the alias, a dot, the dialect's field-name form of the base table, then "_value";
		 * for a description with id 7, the alias part is "mddv7".
		 */
		@Override
		public String getFieldSql(IDatabaseDialect dialect) {
			return table.getAlias() + "." + dialect.getNormalizedTableNameForFields(table.getBaseTable()) + "_value";
		}
		
		public IDbTable getTable() {
			return this.table;
		}

		@Override
		public Collection<? extends IDbTable> getTables() {
			return Collections.singleton(getTable());
		}

		@Override
		public String getGroup() {
			return desc.getCategory();
		}

		@Override
		public String getToken() {
			return Strings.toJavaIdentifier(desc.getTitle());
		}

		@Override
		public Object postProcess(Object data) {
			return data;
		}

		
		/**
		 * Columns return no filter by default, so the integer column has none and the constructor
		 * adds nothing to filters for it.
		 */
		protected IDbFilter getFilter() {
			return null;
		}
		
		protected final String getTitle() {
			return desc.getTitle();
		}

	}


	private final static class MetaDataColumnString extends MetaDataColumn {

		public MetaDataColumnString(MetaDataDescription desc, String sqlTargetId) {
			super(desc, new MetaDataValueTableString(desc, sqlTargetId));
		}

		@Override
		public IDataColumn getDataColumn() {
			return new DataColumnFormatted(getTitle());
		}
		
		@Override
		protected IDbFilter getFilter() {
			return new DbFilterString(this);
		}

	}


	private final static class MetaDataColumnStringBig extends MetaDataColumn {

		public MetaDataColumnStringBig(MetaDataDescription desc, String sqlTargetId) {
			super(desc, new MetaDataValueTableStringBig(desc, sqlTargetId));
		}

		@Override
		public IDataColumn getDataColumn() {
			return new DataColumnFormatted(getTitle());
		}
		
		@Override
		protected IDbFilter getFilter() {
			return new DbFilterString(this);
		}

	}


	private final static class MetaDataColumnInteger extends MetaDataColumn {

		public MetaDataColumnInteger(MetaDataDescription desc, String sqlTargetId) {
			super(desc, new MetaDataValueTableInteger(desc, sqlTargetId));
		}

		@Override
		public IDataColumn getDataColumn() {
			return new DataColumnNumeric(getTitle());
		}
	}


	private static class MetaDataColumnSelect extends MetaDataColumn {

		private final static String SELECT_METADATA_NOT_AVAILABLE = "N/A";
		/**
		 * Fetched once in the constructor and reused by each getFieldSql call.
		 */
		private final List<? extends IDropDownItem> items;

		public MetaDataColumnSelect(MetaDataDescription desc, String sqlTargetId) {
			// Selections are stored as integer item ids, so the column reads the integer value
			// table and getFieldSql translates ids to names.
			super(desc, new MetaDataValueTableInteger(desc, sqlTargetId));
			this.items = desc.getDropDownItems(false);
		}

		@Override
		public IDataColumn getDataColumn() {
			return new DataColumnFormatted(getTitle());
		}

		@Override
		protected IDbFilter getFilter() {
			return new DbFilterString(this);
		}
		
		// Maps the stored item ids to their display names with a SQL CASE expression
		@Override
		public String getFieldSql(IDatabaseDialect dialect) {
			ArrayList<Pair<String,String>> ifThenList = new ArrayList<Pair<String,String>>(items.size());
			for(IDropDownItem item : items) {
				Integer key = MetaDataObject.getDropDownValueAsId(item);
				String value = item.getDisplayName();
				// Items with id 0 or an empty display name get no branch, so rows holding those
				// ids fall through to "N/A", as do rows whose id matches no item.
				if (key != 0 && StringUtils.isNotEmpty(value)) {
					ifThenList.add(new Pair<String, String>(dialect.getIntegerConstant(key),dialect.getStringConstant(value)));
				}
			}
			// Example: items 3 "High" and 5 "Low" give a CASE on the base value field that maps 3
			// to 'High', 5 to 'Low' and anything else to 'N/A'.
			return dialect.getSqlCaseFunction( super.getFieldSql(dialect), ifThenList, dialect.getStringConstant(SELECT_METADATA_NOT_AVAILABLE));
		}
		
	}


	/**
	 * Describes the join of one description's metadata value table; subclasses only choose the
	 * base table name.
	 */
	private static abstract class MetaDataValueTable implements IDbTable {

		protected abstract String getBaseTable();

		public MetaDataValueTable(MetaDataDescription desc,
				String sqlTargetId) {
			this.desc = desc;
			this.sqlTargetIdValue = sqlTargetId;
		}

		private final MetaDataDescription desc;
		private final String sqlTargetIdValue;

		@Override
		public Collection<IDbTable> getDependants() {
			return java.util.Collections.emptySet();
		}

		@Override
		public String getAlias() {
			// Aliases are unique per description id, so several fields stored in the same base
			// table can be joined side by side in one query.
			return "mddv" + desc.getId();
		}

		@Override
		public final boolean isSubquery() {
			return false;
		}

		@Override
		public final String getTableSql(IDatabaseDialect dialect) {
			return dialect.getNormalizedTableName(getBaseTable());
		}
		
		@Override
		public final String getTableJoinSql(IDatabaseDialect dialect) {
			// Produces "alias.<field prefix>_fieldid=<id> AND alias.<field
			// prefix>_targetid=<sqlTargetId>", restricting the join to this field's values for the
			// row the caller's target expression identifies.
			String sqlFieldId = getAlias() + "." + dialect.getNormalizedTableNameForFields(getBaseTable()) + "_fieldid";
			String sqlFieldIdValue = dialect.getIntegerConstant(desc.getId());
			String sqlTargetId = getAlias() + "." + dialect.getNormalizedTableNameForFields(getBaseTable()) + "_targetid";
			return sqlFieldId + "=" + sqlFieldIdValue + " AND "
					+ sqlTargetId + "=" + sqlTargetIdValue;
		}

	}
	
	
	private final static class MetaDataValueTableString extends MetaDataValueTable {

		public MetaDataValueTableString(MetaDataDescription desc, String sqlTargetId) {
			super(desc,sqlTargetId);
		}

		@Override
		protected String getBaseTable() {
			return "metadatavaluestring";
		}
		
	}
	

	private final static class MetaDataValueTableStringBig extends MetaDataValueTable {

		public MetaDataValueTableStringBig(MetaDataDescription desc, String sqlTargetId) {
			super(desc, sqlTargetId);
		}

		@Override
		protected String getBaseTable() {
			return "metadatavaluestringbig";
		}
		
	}


	/**
	 * Used both by integer columns and by select columns, whose stored values are item ids.
	 */
	private final static class MetaDataValueTableInteger extends MetaDataValueTable {

		public MetaDataValueTableInteger(MetaDataDescription desc, String sqlTargetId) {
			super(desc, sqlTargetId);
		}

		@Override
		protected String getBaseTable() {
			return "metadatavalueinteger";
		}
		
	}
	
	
}
