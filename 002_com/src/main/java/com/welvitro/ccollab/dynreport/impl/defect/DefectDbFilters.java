/*
 * Builds the filters offered by the defect reports from the shared defect columns: a state choice,
 * a creator login match, a creation date range in the given time zone, and text matches on the
 * defect text and the review title. getDefectFilters returns them in that order in a new list.
 */
package com.welvitro.ccollab.dynreport.impl.defect;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.IDbFilter;
import com.welvitro.ccollab.dynreport.impl.AbstractDbFilterChoices;
import com.welvitro.ccollab.dynreport.impl.DbFilterDate;
import com.welvitro.ccollab.dynreport.impl.DbFilterString;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The filters of the defect reports; each call makes a new filter.
 */
public final class DefectDbFilters {

	private DefectDbFilters() {
	}

	public static IDbFilter createDefectCreatorLoginFilter() {
		return new DbFilterString(DefectDbColumnSingletons.DEFECT_CREATOR_LOGIN);
	}

	/**
	 * The state of a defect, chosen by its code.
	 */
	public static IDbFilter createDefectStateFilter() {
		return new StateFilter(DefectDbColumnSingletons.DEFECT_STATE);
	}

	public static List<IDbFilter> getDefectFilters(Engine engine, TimeZone timeZone) {
		List<IDbFilter> filters = new ArrayList<IDbFilter>();
		// The order of these additions is the order of the returned list.
		filters.add(createDefectStateFilter());
		filters.add(createDefectCreatorLoginFilter());
		filters.add(new DbFilterDate(DefectDbColumnSingletons.DEFECT_CREATION_DATE, timeZone));
		filters.add(new DbFilterString(DefectDbColumnSingletons.DEFECT_TEXT));
		filters.add(new DbFilterString(DefectDbColumnSingletons.DEFECT_REVIEW_TITLE));
		return filters;
	}

	/**
	 * A drop-down filter whose items come from the DefectState enumeration.
	 */
	private static final class StateFilter extends AbstractDbFilterChoices {
		private final IDbColumn column;

		StateFilter(IDbColumn column) {
			super(column);
			this.column = column;
		}

		@Override
		protected List<? extends AbstractFilterChoice> getDropDownItems(Engine engine) {
			// The choices are rebuilt on every call, one per DefectState value in enum order, each
			// showing the state's name and matching its code as a string.
			List<ParameterStringFilterChoice> choices = new ArrayList<ParameterStringFilterChoice>();
			for (DefectState state : DefectState.values()) {
				choices.add(new ParameterStringFilterChoice(column, state.getName(), state.getCode().toString()));
			}
			return choices;
		}
	}
}
