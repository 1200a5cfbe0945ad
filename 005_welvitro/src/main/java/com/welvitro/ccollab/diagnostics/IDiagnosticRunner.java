/*
 * Collects titled pass or fail results and supplies the engine that diagnostics work on.
 */
package com.welvitro.ccollab.diagnostics;

import com.welvitro.ccollab.datamodel.Engine;

public interface IDiagnosticRunner
{
	void registerDiagnosticCompletion(String title, boolean success, String description);
	Engine getEngine();
}
