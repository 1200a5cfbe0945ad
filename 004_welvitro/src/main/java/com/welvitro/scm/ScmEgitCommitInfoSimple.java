/*
 * Adds nothing to ScmCommitInfoSimple, so it behaves exactly like its parent.
 */
package com.welvitro.scm;

public class ScmEgitCommitInfoSimple extends ScmCommitInfoSimple {
}
