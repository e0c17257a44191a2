package com.soltevo.wfa.ocsetup;

import java.sql.SQLException;

public class Main {
	public static void main(String[] args) throws SQLException {
		// Credentials come from -Dwfa.user and -Dwfa.password; unset ones pass null.
		a setup = new a(System.getProperty("wfa.user"), System.getProperty("wfa.password"));
		// Setup steps run in this fixed order
		setup.a();
		setup.c();
		setup.d();
		setup.b();
	}
}
