/*
 * Builds a Setup from the wfa.user and wfa.password system properties and runs its steps; any
 * SQLException ends main.
 */
package com.soltevo.wfa.ocsetup;

import java.sql.SQLException;

public class Main {
	public static void main(String[] args) throws SQLException {
		// An unset property gives null, which is passed to Setup as is.
		Setup setup = new Setup(System.getProperty("wfa.user"), System.getProperty("wfa.password"));
		// Setup steps run in this fixed order
		setup.createUsers();
		setup.runSetupScript();
		setup.storeVersions();
		setup.grantPrivileges();
	}
}
