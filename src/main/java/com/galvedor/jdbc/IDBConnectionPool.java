package com.galvedor.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface IDBConnectionPool
{

	/**
	 * These are the keys DerbyImpl.toProperties puts into the connection pool Properties.
	 */
	public static final String //
					PN_DESCRIPTION = "description",
					PN_CLASS_PATH = "classpath",
					PN_DRIVER_CLASS_NAME = "driverClassName",
					PN_URL = "url",
					PN_USER_NAME = "username",
					PN_PASSWORD = "password",
					PN_DEFAULT_AUTO_COMMIT = "defaultAutoCommit"; // true or false

	enum Flavor
	{

		/**
		 * Flavor value for unknown flavor</br>
		 */
		FLAVOR_UNKNOWN(-1),

		/**
		 * Flavor value for Apache Derby DB</br>
		 */
		FLAVOR_DERBY(0),

		/**
		 * Flavor value for MySQL DB</br>
		 */
		FLAVOR_MYSQL(1),

		/**
		 * Flavor value for PostgreSQL DB</br>
		 */
		FLAVOR_POSTGRE(2),

		/**
		 * Flavor value for Microsoft SQL Server</br>
		 */
		FLAVOR_SQLSERVER(3),

		FLAVOR_DB2(4);

		/**
		 * This is an explicit code, not the ordinal. Because FLAVOR_UNKNOWN is -1, FLAVOR_DERBY
		 * has value 0 but ordinal 1.
		 */
		public final int value;

		private Flavor(int value)
		{
			this.value = value;
		}
	}

	Connection getConnection() throws SQLException;

	Flavor getFlavor();

	String getName();

	void dispose() throws SQLException;

	boolean isDisposed();

}
