/*
 * Base for user input kinds: every concrete subclass must give its type name via getType.
 */
package com.soltevo.wfa.ui.domain.workflow;

public abstract class UserInputType {
	public abstract String getType();
}
