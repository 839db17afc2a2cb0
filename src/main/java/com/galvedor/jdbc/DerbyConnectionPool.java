package com.galvedor.jdbc;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.dbcp2.BasicDataSourceFactory;

/**
 * Connection pool for the Derby database that a DerbyImpl configures. The driver is loaded from the jars that the
 * classpath property names in the JDBC drivers directory.
 */
public class DerbyConnectionPool implements IDBConnectionPool
{
	private final String name;

	private final DerbyImpl derby;

	private final BasicDataSource dataSource;

	public DerbyConnectionPool(String name, DerbyImpl derby) throws Exception
	{
		this.name = name;
		this.derby = derby;
		Properties properties = derby.toProperties();
		List<URL> urls = new ArrayList<>();
		for (String path : properties.getProperty(PN_CLASS_PATH).split(","))
			urls.add(new File(derby.jdbcDriversDir, path).toURI().toURL());
		dataSource = BasicDataSourceFactory.createDataSource(properties);
		dataSource.setDriverClassLoader(new URLClassLoader(urls.toArray(new URL[0])));
	}

	@Override
	public Connection getConnection() throws SQLException
	{
		return dataSource.getConnection();
	}

	@Override
	public Flavor getFlavor()
	{
		return Flavor.FLAVOR_DERBY;
	}

	@Override
	public String getName()
	{
		return name;
	}

	/** Closes the pool and stops the Derby server that this JVM started */
	@Override
	public void dispose() throws SQLException
	{
		dataSource.close();
		derby.dispose(true);
	}

	@Override
	public boolean isDisposed()
	{
		return dataSource.isClosed();
	}
}
