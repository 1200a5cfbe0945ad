/*
 * Declares an empty package-private class that has no members or behavior.
 */
package com.welvitro.ccollab.client.commands;

class CommandCommit$1 { }
