/*
 * Stand-in for Microsoft's SQL Server JDBC driver (mssql-jdbc), which needs a SQL Server that
 * can't run on this machine. It takes the url jdbc:sqlserver://host:port;databaseName=NAME and
 * hands the connection on to H2, in its SQL Server mode, over TCP at that host and port: the
 * in-memory database NAME of the server that SqlServerStandIn starts.
 */
package com.microsoft.sqlserver.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class SQLServerDriver implements Driver
{
	private static final String URL_PREFIX = "jdbc:sqlserver://";

	@Override
	public Connection connect(String url, Properties info) throws SQLException
	{
		if(!acceptsURL(url))
		{
			return null;
		}
		// Only databaseName is read from the url; the real driver also reads its other properties.
		String[] parts = url.substring(URL_PREFIX.length()).split(";");
		String databaseName = "master";
		for(String part : parts)
		{
			if(part.startsWith("databaseName="))
			{
				databaseName = part.substring("databaseName=".length());
			}
		}
		return new org.h2.Driver().connect(
			"jdbc:h2:tcp://" + parts[0] + "/mem:" + databaseName + ";MODE=MSSQLServer", info);
	}

	@Override
	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(URL_PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion()
	{
		return 1;
	}

	@Override
	public int getMinorVersion()
	{
		return 0;
	}

	@Override
	public boolean jdbcCompliant()
	{
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
