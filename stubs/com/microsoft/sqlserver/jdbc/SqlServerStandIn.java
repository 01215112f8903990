/*
 * Stand-in for the SQL Server that holds the VixImageLocations database: H2's TCP server on this
 * machine, with the in-memory database VixImageLocations in SQL Server mode, loaded afresh from
 * the schema in src/main/resources. SQLServerDriver connects the code's url to it.
 */
package com.microsoft.sqlserver.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.tools.Server;

public class SqlServerStandIn
{
	/**
	 * Starts the server and loads the schema, dropping what the database held before.
	 * 
	 * @param port the TCP port to listen on
	 * @param login the SQL login the server accepts
	 * @param password that login's password
	 * @return the running server
	 */
	public static Server start(int port, String login, String password) throws SQLException
	{
		Server server = Server.createTcpServer("-tcpPort", String.valueOf(port)).start();
		// H2 creates the database with this login; SQL Server needs an existing login.
		try(Connection connection = DriverManager.getConnection(
				"jdbc:h2:mem:VixImageLocations;MODE=MSSQLServer;DB_CLOSE_DELAY=-1", login, password);
			Statement statement = connection.createStatement())
		{
			statement.execute("DROP ALL OBJECTS");
			statement.execute("RUNSCRIPT FROM 'classpath:/VixImageLocations.sql'");
		}
		return server;
	}

	/**
	 * @param args port, login and password
	 */
	public static void main(String[] args) throws SQLException
	{
		Server server = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("SQL Server stand-in listening on port " + server.getPort() + "; Ctrl-C stops it");
	}
}
