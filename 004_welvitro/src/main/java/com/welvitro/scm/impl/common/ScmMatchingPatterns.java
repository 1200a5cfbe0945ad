package com.welvitro.scm.impl.common;

import com.welvitro.scm.IScmMatchingPatterns;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Five patterns, one per connection parameter; a null pattern matches anything.
 */
public class ScmMatchingPatterns implements IScmMatchingPatterns, Serializable {
	private static final long serialVersionUID = 1L;

	private final Pattern patternA;
	private final Pattern patternB;
	private final Pattern patternC;
	private final Pattern patternD;
	private final Pattern patternE;

	public ScmMatchingPatterns(Pattern patternA, Pattern patternB, Pattern patternC, Pattern patternD, Pattern patternE) {
		this.patternA = patternA;
		this.patternB = patternB;
		this.patternC = patternC;
		this.patternD = patternD;
		this.patternE = patternE;
	}

	/**
	 * A copy of the given patterns, or null for null.
	 */
	public static ScmMatchingPatterns copy(IScmMatchingPatterns patterns) {
		if (patterns == null) {
			return null;
		}
		return new ScmMatchingPatterns(patterns.getPatternA(), patterns.getPatternB(), patterns.getPatternC(),
				patterns.getPatternD(), patterns.getPatternE());
	}

	/**
	 * True when there are no patterns, or all five are null.
	 */
	public static boolean isAllNull(IScmMatchingPatterns patterns) {
		return patterns == null || (patterns.getPatternA() == null && patterns.getPatternB() == null
				&& patterns.getPatternC() == null && patterns.getPatternD() == null && patterns.getPatternE() == null);
	}

	public Pattern getPatternA() {
		return patternA;
	}

	public Pattern getPatternB() {
		return patternB;
	}

	public Pattern getPatternC() {
		return patternC;
	}

	public Pattern getPatternD() {
		return patternD;
	}

	public Pattern getPatternE() {
		return patternE;
	}
}
