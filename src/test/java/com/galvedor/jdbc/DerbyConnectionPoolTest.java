/*
 * Runs one round trip through a pool over a freshly started Derby server in a temporary directory.
 * It creates a table, then writes and reads back a row, and checks that disposing the pool both
 * closes it and stops the server.
 */
package com.galvedor.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DerbyConnectionPoolTest
{
	@TempDir
	Path databaseDir;

	@Test
	void writesAndReadsThroughStartedServer() throws Exception
	{
		DerbyConnectionPool pool = new DerbyConnectionPool("test",
						DerbyImplTest.start(databaseDir, DerbyImplTest.freePort()));
		try (Connection connection = pool.getConnection())
		{
			connection.createStatement().execute("CREATE TABLE T (NAME VARCHAR(20))");
			try (PreparedStatement insert = connection.prepareStatement("INSERT INTO T VALUES (?)"))
			{
				insert.setString(1, "Ann");
				insert.executeUpdate();
			}
			ResultSet rows = connection.createStatement().executeQuery("SELECT NAME FROM T");
			assertTrue(rows.next());
			assertEquals("Ann", rows.getString(1));
		}
		finally
		{
			pool.dispose();
		}
		// After dispose, the pool reports closed and the static server state is STOPPED. Asking
		// for another connection must then fail with SQLException.
		assertTrue(pool.isDisposed());
		assertEquals(DBServerState.STOPPED, DerbyImpl.getServerState());
		assertThrows(SQLException.class, pool::getConnection);
	}
}
