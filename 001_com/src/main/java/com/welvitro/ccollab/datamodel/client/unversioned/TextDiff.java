/*
 * Holds a list of Diff entries together with a rendered value of caller-chosen type T,
 * serializable through GWT RPC.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.diffs.Diff;

import java.util.ArrayList;
import java.util.List;

public class TextDiff<T> implements IsSerializable
{
	private ArrayList<Diff> diffs;
	private T html;

	public TextDiff(ArrayList<Diff> diffs, T html)
	{
		this.diffs = diffs;
		this.html = html;
	}
	
	/**
	 * Leaves both fields null.
	 */
	@SuppressWarnings("unused")
	private TextDiff()
	{
	}

	public List<Diff> getDiffs()
	{
		return this.diffs;
	}

	public T getHtml()
	{
		return this.html;
	}
}
