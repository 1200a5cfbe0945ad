package com.welvitro.ccollab.datamodel;

/**
 * A stored snapshot of the application state: build, review, defect and user counts at one time.
 */
public class AppState extends EngineObjectBase<AppState, AppStateData>
{
	public AppState(final Engine engine, final AppStateData data) {
		super( engine, data );
	}
}
