/*
 * Program entry point whose main method ignores its arguments and does nothing.
 */
package com.welvitro.ccollab;

public class CvsLoginfoTrigger {
	public static void main(String[] args) {
	}
}
