/*
 * Prompts the user for a password; NullAskUser always returns null.
 */
package com.welvitro.beans;

import org.eclipse.core.runtime.OperationCanceledException;

public interface IAskUser {

	String askPass(String prompt) throws OperationCanceledException;

}
