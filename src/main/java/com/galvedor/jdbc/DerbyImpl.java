package com.galvedor.jdbc;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.IWebServiceEngine;
import com.galvedor.LogStreamRedirector;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("resource")
public class DerbyImpl
{
	/** Default listening port for Derby network database */
	public static final int DERBY_DEFAULT_PORT = 1527;

	/** Name of the driver class used to connect to a Derby database via TCP/IP */
	public static final String DERBY_CLIENT_DRIVER_CLASS = "org.apache.derby.jdbc.ClientDriver";

	private static final GenericListener<Runnable> serverStateListeners = new GenericListener<>(Runnable.class);

	private static DBServerState serverState = DBServerState.UNKNOWN;

	/**
	 * File containing the process ID of a running Derby server process, or null if not yet started
	 */
	private static File pidFile;

	/** Locally running Derby server process, or null if not yet started, or stopped */
	private static Process serverProcess;

	/**
	 * Port used by locally running or last attempted Derby server process, or 0 if {@code serverProcess} is null
	 */
	private static int serverPort;

	/** Path java ".exe" file to execute to start Derby server */
	private static String javaExecutable;

	/** Classpath used when executing DERBY server */
	private static String derbyClasspath;

	/** The Derby engine JDBC drivers directory. */
	final File jdbcDriversDir;

	/** Security shutdown hook for Derby database shutdown on JVM exit */
	private final Thread shutdownHook; // null unless a local Derby server process was started

	/** Property value pairs for configuring the database connection pool */
	private final String propertyPairs[];

	public DerbyImpl(File jdbcDriversDir, // Root directory containing derby database server jars
					File databaseDirectory, // Derby database directory name
					boolean startNetworkServer, // If true, send command to start network server
					String host, // Network host to bind or connect to
					int port, // Netowrk port to connect to (defaults to 1527)
					String database, // Name of the database files
					boolean createDatabase, // If true, ;create=true attribute is added to Derby JDBC url
					String username, // Username
					String password) // Password
	{
		// The canonical form is both checked and kept, so the shutdown hook and dispose stop the
		// server with the same resolved directory.
		this.jdbcDriversDir = jdbcDriversDir = Utilities.getCanonicalFile(jdbcDriversDir);
		if (!jdbcDriversDir.isDirectory())
			throw new IllegalArgumentException("jdbcDriversDir is not a directory: " + jdbcDriversDir);
		if (host == null || host.equalsIgnoreCase("localhost") || host.startsWith("127.0.0.1"))
			host = "localhost";
		if (port <= 0)
			port = DERBY_DEFAULT_PORT;
		String jdbcURLStr = "jdbc:derby://" + host + ':' + port + '/' + database;
		if (createDatabase)
			jdbcURLStr += ";create=true";
		propertyPairs = new String[]
		{
						IDBConnectionPool.PN_DESCRIPTION, "IIZI Derby Network database server on \"" + host + ':' + port
										+ "\" using database directory \"" + databaseDirectory.getPath() + '\"', //
						IDBConnectionPool.PN_URL, jdbcURLStr, //
						IDBConnectionPool.PN_USER_NAME, username, //
						IDBConnectionPool.PN_PASSWORD, password, //
						IDBConnectionPool.PN_CLASS_PATH, "derby/derbyclient.jar,derby/derbyshared.jar,derby/derbytools.jar", //
						IDBConnectionPool.PN_DRIVER_CLASS_NAME, DERBY_CLIENT_DRIVER_CLASS, //
		};
		Thread shutdownHook = null;
		// The server process is static and shared by all instances, so a second instance does not
		// start another server while one launched from this JVM is still alive.
		if (startNetworkServer && host.equals("localhost") && (serverProcess == null || !serverProcess.isAlive()))
		{
			String msg;
			switch (startServer(jdbcDriversDir, Utilities.getCanonicalFile(databaseDirectory), port))
			{
				default:
				case UNKNOWN:
					msg = "unknown operational state";
					break;
				case CONNECTABLE:
					msg = "connectable";
					break;
				case CONNECTION_FAILED:
					msg = "connection failed";
					break;
				case INVALID_HOST:
					msg = "not running, configured for invalid host";
					break;
				case STARTED:
					msg = "started";
					break;
				case STARTING:
					msg = "starting";
					break;
				case START_FAILED:
					msg = "failed to start";
					break;
				case STOPPED:
					msg = "stopped";
					break;
				case STOPPING:
					msg = "stopping";
					break;
			}
			ILog.INFO(getClass(), "Derby Server: " + msg);
			// The hook is only registered when a server process is recorded, so that JVM exit runs
			// the shutdown command against it.
			if (serverProcess != null)
			{
				shutdownHook = new Thread(()->stopServer(this.jdbcDriversDir), "DerbyAutoShutdown");
				Runtime.getRuntime().addShutdownHook(shutdownHook);
			}
		}
		this.shutdownHook = shutdownHook;
	}

	/**
	 * Returns the property value pairs converted to a Properties object
	 * 
	 * @return Properties object containing the property value pairs
	 */
	Properties toProperties()
	{
		Properties p = new Properties();
		// Pairs are consumed two at a time, so the array length must stay even. A null username or
		// password makes put throw NullPointerException, because Properties rejects null values.
		for (int i = 0; i < propertyPairs.length;)
			p.put(propertyPairs[i++], propertyPairs[i++]);
		return p;
	}

	void dispose(boolean stopDerbyNetworkServer)
	{
		if (stopDerbyNetworkServer)
		{
			stopServer(jdbcDriversDir);
			// Removing the hook after stopping keeps JVM exit from holding a reference to this
			// instance. A second stopServer call would find no process anyway.
			if (shutdownHook != null)
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
		}
	}

	/** @return The last known state of the Derby server */
	public static DBServerState getServerState()
	{
		return serverState;
	}

	public static boolean addServerStateListener(Runnable listener)
	{
		return serverStateListeners.addListener(listener);
	}

	public static boolean removeServerStateListener(Runnable listener)
	{
		return serverStateListeners.removeListener(listener);
	}

	/**
	 * @return {@code true} if a local Derby server process is running which can be stopped.
	 */
	public static boolean canStopServer()
	{
		// Both fields are read once, so the checks below see one snapshot even if another thread
		// is stopping the server.
		final Process p = serverProcess;
		final int port = serverPort;
		return (p != null && port > 0 && p.isAlive());
	}

	/**
	 * Sets the Derby network server operational state, notifying the listeners if it changed
	 * 
	 * @param newState The new server operational state
	 * @return the new server operational state
	 */
	private static DBServerState setServerState(DBServerState newState)
	{
		// Listeners get no argument and run on the calling thread, only when the state really
		// changes. They read the new value through getServerState.
		if (newState != serverState)
		{
			serverState = newState;
			serverStateListeners.forEach((r)->r.run());
		}
		return newState;
	}

	public static int getServerPort()
	{
		return serverPort;
	}

	/**
	 * Checks if a socket on the given host and port can be connected to. If the "engine" argument is not null, the
	 * first proxy returned by the default proxy selector is used.
	 * 
	 * @param hostname The name or IP address of the host the DB server is running on
	 * @param port The TCP/IP port the DB server is listening on
	 * @param timeout Connection timeout in milliseconds
	 * @param engine Web service engine, non-null to use the default proxy selector, or null to disable the use of
	 *            any proxy
	 * @return The operational state of the Derby Server ({@link DBServerState#CONNECTABLE},
	 *         {@link DBServerState#INVALID_HOST} or {@link DBServerState#CONNECTION_FAILED})
	 */
	public static DBServerState isSocketConnectable(String hostname, int port, int timeout, IWebServiceEngine engine)
	{
		try
		{

			Proxy proxy = Proxy.NO_PROXY;
			// The engine is only a switch here; its value is not otherwise used.
			if (engine != null)
			{
				URI uri = URI.create("socket://" + hostname + ":" + port);
				List<Proxy> proxies = ProxySelector.getDefault().select(uri);
				if (proxies.size() > 0)
					proxy = proxies.get(0);
			}

			try (Socket socket = new Socket(proxy))
			{
				// An unresolvable name raises UnknownHostException, which maps to INVALID_HOST.
				// Every probe updates the shared state and may notify listeners.
				socket.connect(new InetSocketAddress(InetAddress.getByName(hostname), port), timeout);
				socket.getInputStream().close(); // Just to verify that it is not closed
				return setServerState(DBServerState.CONNECTABLE);
			}
		}
		catch (UnknownHostException e)
		{
			return setServerState(DBServerState.INVALID_HOST);
		}
		catch (IOException e)
		{
			return setServerState(DBServerState.CONNECTION_FAILED);
		}
	}

	private static ArrayList<String> buildCommand(File directory, String... args)
	{
		ArrayList<String> command = new ArrayList<>();
		char sep = File.separatorChar;
		// The java path and the classpath are computed once and then reused for every later
		// command.
		if (javaExecutable == null)
			javaExecutable = System.getProperty("java.home") + sep + //
							"bin" + sep + //
							"java" + SystemConfig.EXE_EXT;
		// The classpath includes all jars of the derby directory in the JDBC drivers directory
		String derbyRoot = directory.getPath() + sep + "derby" + sep;
		if (derbyClasspath == null)
			derbyClasspath = derbyRoot + '*';
		command.add(javaExecutable);
		command.add("-cp");
		command.add(derbyClasspath);
		command.add("-jar");
		command.add(derbyRoot + "derbyrun.jar");
		for (String arg : args)
			command.add(arg);
		return command;
	}

	/**
	 * Starts a Derby network database server on the specified port, or returns immediately if it is already running.
	 * However, this method waits for up to 30 seconds for the network database to start.
	 * 
	 * @param jdbcDriversDir Directory where Derby server jars are stored
	 * @param databaseDirectory Server database directory
	 * @param port Port (IP address has to be localhost)
	 * @return Status of the Derby network database server
	 * @throws IllegalArgumentException If a directory is invalid, or port is out of valid port range
	 */
	public static DBServerState startServer(//
					File jdbcDriversDir,
					File databaseDirectory,
					int port)
	{
		if (!jdbcDriversDir.isDirectory())
			throw new IllegalArgumentException("Directory does not exist: " + jdbcDriversDir);

		File derbyDir = Utilities.getCanonicalFile(new File(jdbcDriversDir, "derby"));
		if (!derbyDir.isDirectory())
			throw new IllegalArgumentException("Derby directory does not exist: " + derbyDir);
		databaseDirectory = Utilities.getCanonicalFile(databaseDirectory);
		if (!databaseDirectory.isDirectory())
			throw new IllegalArgumentException("Derby directory does not exist: " + databaseDirectory);
		if (port < 1 || port > 65535)
			throw new IllegalArgumentException("Port range not 1-65535: " + port);
		Process lastProcess = serverProcess;
		if (lastProcess != null && lastProcess.isAlive())
			return setServerState(DBServerState.STARTED);
		UpdateJDBCDriversDirectory.enabled = false;
		boolean deletePidFile = true;
		// A pid file from an earlier start in this JVM is reused. Otherwise derbyserver.pid in the
		// database directory is checked, which may have been left by another JVM.
		File pidFile = DerbyImpl.pidFile;
		if (pidFile == null)
			pidFile = new File(databaseDirectory, "derbyserver.pid");
		if (pidFile.canRead())
		{
			try (BufferedReader reader = new BufferedReader(new FileReader(pidFile, StandardCharsets.US_ASCII)))
			{
				String pid = reader.readLine();
				// A blank line, a non-numeric id or a process that no longer exists throws. The
				// throw is caught below, and the stale file is then deleted.
				if (pid != null && ProcessHandle.of(Long.parseLong(pid)).get().isAlive())
				{
					if (isSocketConnectable("localhost", port, 5000, null) == DBServerState.CONNECTABLE)
					{
						// A live server recorded in the pid file is reused without keeping a
						// Process, so canStopServer stays false and no shutdown hook is added.
						deletePidFile = false;
						UpdateJDBCDriversDirectory.enabled = true;
						return setServerState(DBServerState.STARTED);
					}
				}
			}
			catch (Throwable exc)
			{
			}
			finally
			{
				if (deletePidFile)
					pidFile.delete();
			}
		}
		// A server on the port that this JVM did not start counts as CONNECTABLE rather than
		// STARTED, and it is never stopped from here.
		serverProcess = null;
		if (isSocketConnectable("localhost", port, 5000, null) == DBServerState.CONNECTABLE)
		{
			UpdateJDBCDriversDirectory.enabled = true;
			return setServerState(DBServerState.CONNECTABLE);
		}
		setServerState(DBServerState.STARTING);
		long startTime = System.currentTimeMillis();
		ILog.log(3, "DerbyServer",
						"Starting Derby network database server in directory " + jdbcDriversDir.getPath()
										+ " on port " + port);
		Process process;
		try
		{
			ArrayList<String> command = buildCommand(jdbcDriversDir,
							"server", "start", //
							"-p", Integer.toString(port)//
			);
			ILog.log(SystemConfig.isDevelopmentMode ? 3 : 5,
							"DerbyServer", "Executing " + command + " in directory " + databaseDirectory);
			ProcessBuilder pb = new ProcessBuilder(command).directory(databaseDirectory);
			// The child runs without any of this JVM's environment variables.
			pb.environment().clear(); // Start the process with an empty environment
			process = (serverProcess = pb.start());
			LogStreamRedirector.createStreamReadirectors("DerbyServer", process);
		}
		catch (Throwable exc)
		{
			ILog.log(1, "DerbyServer",
							"Failed starting the Derby network database server", exc);
			serverProcess = null;
			return setServerState(DBServerState.START_FAILED);
		}
		// The port is recorded before the pid file is written. stopServer needs a non-zero port to
		// act.
		serverPort = port;
		// The file holds only the decimal process id, which is read back with readLine and
		// parseLong on a later start.
		try (FileWriter out = new FileWriter(pidFile))
		{
			out.write(Long.toString(process.pid()));
		}
		catch (IOException exc)
		{
			process.destroy();
			ILog.log(1, "DerbyServer", "Failed creating Process ID file " + pidFile + ": "
							+ exc.getMessage());
			serverProcess = null;
			pidFile = null;
			return setServerState(DBServerState.START_FAILED);
		}
		DerbyImpl.pidFile = pidFile;
		long elapsed;
		// This polls every 50 ms. The connect timeout grows with the elapsed time up to 30000 ms,
		// so after 1 s a probe may wait up to 1000 ms. An interrupt during the sleep is ignored
		// and polling goes on.
		do
		{
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
			}
			// If the child exits early, for example because the port is taken, the start fails at
			// once instead of waiting out the timeout.
			if (!process.isAlive())
			{
				ILog.log(1, "DerbyServer",
								"Failed starting the Derby network database server: the process has been stopped");
				serverProcess = null;
				pidFile.delete();
				return setServerState(DBServerState.START_FAILED);
			}
			elapsed = System.currentTimeMillis() - startTime;
			if (isSocketConnectable("localhost", port, (int) Math.min(elapsed, 30000L),
							null) == DBServerState.CONNECTABLE)
			{
				ILog.log(3, "DerbyServer",
								"Derby network database server started in "
												+ Utilities.formatEnglishDuration(System.currentTimeMillis()
																- startTime));
				return setServerState(DBServerState.STARTED);
			}
		}
		while (elapsed < 30000L);
		ILog.log(1, "DerbyServer",
						"Failed starting the Derby network database server: timeout after "
										+ Utilities.formatEnglishDuration(elapsed));
		serverProcess = null;
		pidFile.delete();
		return setServerState(DBServerState.START_FAILED);
	}

	/**
	 * Stops a Derby network database server.
	 * 
	 * @param jdbcDriversDir Directory where Derby server jars are stored
	 * @return Status of the Derby network database server
	 */
	public static DBServerState stopServer(File jdbcDriversDir)
	{
		DBServerState state = serverState;
		Process process = serverProcess;
		int port = serverPort;
		// The fields are cleared first, so a second call, from dispose and then the shutdown hook,
		// finds nothing to stop and returns the state unchanged.
		serverProcess = null;
		serverPort = 0;
		if (process != null && port != 0 && jdbcDriversDir != null && jdbcDriversDir.isDirectory())
		{
			// The process has already exited, so only the pid file needs removing.
			if (!process.isAlive())
			{
				File pidFile = DerbyImpl.pidFile;
				if (pidFile != null)
				{
					DerbyImpl.pidFile = null;
					pidFile.delete();
				}
				return setServerState(DBServerState.STOPPED);
			}
			boolean interrupted = false;
			try
			{
				ArrayList<String> command = buildCommand(jdbcDriversDir, "server", "shutdown", //
								"-p", Integer.toString(port));
				ILog.log(SystemConfig.isDevelopmentMode ? 3 : 5,
								"DerbyServer", "Executing " + command);
				ProcessBuilder pb = new ProcessBuilder(command).directory(jdbcDriversDir);
				pb.environment().clear(); // Start the process with an empty environment
				Process control = pb.start();
				state = setServerState(DBServerState.STOPPING);
				// This waits for the control command only. The server process itself is awaited
				// below.
				control.waitFor();
			}
			catch (InterruptedException e)
			{
				interrupted = true;
				ILog.log(2, "DerbyServer",
								"Thread interrupted while waiting for Derby Network Server to shutdown");
			}
			catch (IOException exc)
			{
				ILog.log(1, "DerbyServer", "Failed stopping the Derby network database server ("
								+ exc.getMessage() + "), killing the process instead");
				try
				{
					if (process.isAlive())
					{
						ILog.log(2, "DerbyServer", "Killing Derby Network Server process ID "
										+ process.pid());
						process = process.destroyForcibly();
					}
				}
				catch (Throwable killExc)
				{
					ILog.log(1, "DerbyServer",
									"Failed killing the Derby network database server process: " + killExc.getMessage());
				}
			}
			if (!interrupted)
			{
				try
				{
					// STOPPED is only set if the server exits within 10 s. Otherwise the state
					// stays STOPPING and the pid file is kept.
					if (process.waitFor(10000, TimeUnit.MILLISECONDS))
					{
						state = setServerState(DBServerState.STOPPED);
						File pidFile = DerbyImpl.pidFile;
						if (pidFile != null)
						{
							DerbyImpl.pidFile = null;
							pidFile.delete();
						}
					}
				}
				catch (InterruptedException interruptExc)
				{
					interrupted = true;
					ILog.log(2, "DerbyServer",
									"Thread interrupted while waiting for Derby network database server to shutdown");
				}
				if (process.isAlive())
				{
					ILog.log(1, "DerbyServer",
									"Failed stopping the Derby network database server process within "
													+ Utilities.formatEnglishDuration(10000));
				}
			}
			// The interrupt status is restored after both waits have been handled.
			if (interrupted)
				Thread.currentThread().interrupt();
		}
		return state;
	}

}
