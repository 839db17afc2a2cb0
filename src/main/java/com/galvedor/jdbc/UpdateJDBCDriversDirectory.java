package com.galvedor.jdbc;

public class UpdateJDBCDriversDirectory
{
	/** False while DerbyImpl.startServer starts a server from the JDBC drivers directory */
	public static boolean enabled = true;
}
