/*
 * Holds five nullable strings, A to E, that name a server or repository, and setters make it
 * mutable. Equality, hash code, string form and ordering all go through asList, which always lists
 * the five values in order A to E. Two instances are therefore equal exactly when their values
 * match pair by pair, nulls included. fromList and copy build new instances from a list or from
 * any other IScmConnectionParameters.
 */
package com.welvitro.scm.impl.common;

import com.welvitro.scm.IScmConnectionParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Up to five values that identify the server or repository of an SCM configuration; what each
 * means depends on the SCM system. Unset values are null.
 */
public class ScmConnectionParameters implements IScmConnectionParameters {
	private String configA;
	private String configB;
	private String configC;
	private String configD;
	private String configE;

	public ScmConnectionParameters() {
	}

	public ScmConnectionParameters(String configA) {
		this.configA = configA;
	}

	/**
	 * Each longer constructor chains to the one with one value fewer, so any value it is not given
	 * stays null.
	 */
	public ScmConnectionParameters(String configA, String configB) {
		this(configA);
		this.configB = configB;
	}

	public ScmConnectionParameters(String configA, String configB, String configC) {
		this(configA, configB);
		this.configC = configC;
	}

	public ScmConnectionParameters(String configA, String configB, String configC, String configD) {
		this(configA, configB, configC);
		this.configD = configD;
	}

	public ScmConnectionParameters(String configA, String configB, String configC, String configD, String configE) {
		this(configA, configB, configC, configD);
		this.configE = configE;
	}

	/**
	 * Parameters from a list of up to five values, A first; missing values are null.
	 */
	public static ScmConnectionParameters fromList(List<String> values) {
		// A null list gives an instance with all five values null, not a null result.
		ScmConnectionParameters result = new ScmConnectionParameters();
		if (values != null) {
			// Values past the fifth are ignored. For example, ["a", "b"] fills only v[0] and v[1],
			// which gives [a, b, null, null, null].
			String[] v = new String[5];
			for (int i = 0; i < Math.min(5, values.size()); i++) {
				v[i] = values.get(i);
			}
			result = new ScmConnectionParameters(v[0], v[1], v[2], v[3], v[4]);
		}
		return result;
	}

	/**
	 * A copy of the parameters, or null for null.
	 */
	public static ScmConnectionParameters copy(IScmConnectionParameters params) {
		if (params == null) {
			return null;
		}
		// The result is a new object, so its setters never change params.
		return new ScmConnectionParameters(params.getConfigA(), params.getConfigB(), params.getConfigC(),
				params.getConfigD(), params.getConfigE());
	}

	public String getConfigA() {
		return configA;
	}

	public void setConfigA(String configA) {
		this.configA = configA;
	}

	public String getConfigB() {
		return configB;
	}

	public void setConfigB(String configB) {
		this.configB = configB;
	}

	public String getConfigC() {
		return configC;
	}

	public void setConfigC(String configC) {
		this.configC = configC;
	}

	public String getConfigD() {
		return configD;
	}

	public void setConfigD(String configD) {
		this.configD = configD;
	}

	public String getConfigE() {
		return configE;
	}

	public void setConfigE(String configE) {
		this.configE = configE;
	}

	/**
	 * A new list of exactly five entries on each call, with null for unset values. Callers may
	 * change it without touching this object.
	 */
	public List<String> asList() {
		return new ArrayList<String>(Arrays.asList(configA, configB, configC, configD, configE));
	}

	/**
	 * Value by value, A to E; null sorts first.
	 */
	public int compareTo(IScmConnectionParameters other) {
		List<String> mine = asList();
		List<String> theirs = other.asList();
		for (int i = 0; i < mine.size(); i++) {
			String a = mine.get(i);
			// Another implementation may return a shorter list; a missing entry then counts as
			// null.
			String b = i < theirs.size() ? theirs.get(i) : null;
			// Equal pairs, including two nulls, are skipped. At the first difference a null sorts
			// before any string, and two strings use String.compareTo. For example, [null, …]
			// against ["x", …] gives -1.
			if (a == null ? b != null : !a.equals(b)) {
				if (a == null) {
					return -1;
				}
				if (b == null) {
					return 1;
				}
				return a.compareTo(b);
			}
		}
		// All five values are equal.
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		// Accepts any IScmConnectionParameters, not only this class, and compares the two
		// five-value lists.
		return obj instanceof IScmConnectionParameters && asList().equals(((IScmConnectionParameters) obj).asList());
	}

	@Override
	public int hashCode() {
		// Built from the same list as equals, so equal instances hash alike.
		return asList().hashCode();
	}

	@Override
	public String toString() {
		return asList().toString();
	}
}
