// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext); only the members the project calls.
package com.ibm.team.filesystem.rcp.core.internal.changes.model;

public interface IComponentSyncContext {
}
