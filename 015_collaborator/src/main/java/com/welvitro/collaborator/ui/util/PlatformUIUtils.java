/*
 * Collects the elements of the workbench's current selection that are of a requested type, or that
 * the platform's adapter manager can adapt to it. Both public entry points only find the
 * selection, one from an evaluation context and one from a command execution event. Each passes it
 * to a shared filter, which keeps the selection's order and drops elements that neither match nor
 * adapt.
 */
package com.welvitro.collaborator.ui.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISources;
import org.eclipse.ui.handlers.HandlerUtil;

/** Reads the current selection of the workbench. */
public final class PlatformUIUtils
{
	private PlatformUIUtils()
	{
	}

	public static <T> List<T> getMultiSelection(IEvaluationContext context, Class<T> type)
	{
		return filter(context == null ? null : context.getVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME), type);
	}

	public static <T> List<T> getMultiSelection(ExecutionEvent event, Class<T> type)
	{
		return filter(HandlerUtil.getCurrentSelection(event), type);
	}

	/** The selected elements of the type, or that adapt to it. */
	private static <T> List<T> filter(Object selection, Class<T> type)
	{
		List<T> result = new ArrayList<T>();
		// Any other kind of selection, including the null passed on for a null context, yields an
		// empty modifiable list rather than null.
		if (!(selection instanceof IStructuredSelection))
			return result;
		for (Object element : ((IStructuredSelection) selection).toList())
		{
			// A direct instance is preferred; the adapter manager is asked only when the type does
			// not match, and a null answer means the element is skipped.
			T item = type.isInstance(element) ? type.cast(element) : Platform.getAdapterManager().getAdapter(element, type);
			if (item != null)
				result.add(item);
		}
		return result;
	}
}
