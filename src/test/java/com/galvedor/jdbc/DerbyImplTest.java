/*
 * Exercises DerbyImpl against real server processes and sockets. It starts a server on a free port
 * and stops it, probes connectability, rejects bad arguments, reuses a port that already answers
 * and replaces an unparsable pid file. Server state, port and stop permission come from static
 * DerbyImpl methods, so every instance and test shares them.
 */
package com.galvedor.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DerbyImplTest
{
	/** The JDBC drivers directory that the build lays out */
	static final File DRIVERS_DIR = new File("target/jdbc");

	@TempDir
	Path databaseDir;

	/**
	 * Binding port 0 lets the system pick a free port. The socket closes on return, so the number
	 * is only likely to stay free.
	 */
	static int freePort() throws IOException
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	/**
	 * Constructing the DerbyImpl alone starts or reuses the server; the tests check the state
	 * right after this call with no separate start step.
	 */
	static DerbyImpl start(Path databaseDir, int port)
	{
		return new DerbyImpl(DRIVERS_DIR, databaseDir.toFile(), true, "localhost", port, "db", true, "app", "app");
	}

	@Test
	void startsAndStopsServer() throws Exception
	{
		List<DBServerState> states = new ArrayList<>();
		// Records the state at each notification so the order of transitions can be asserted.
		Runnable listener = ()->states.add(DerbyImpl.getServerState());
		DerbyImpl.addServerStateListener(listener);
		int port = freePort();
		DerbyImpl derby = start(databaseDir, port);
		try
		{
			assertEquals(DBServerState.STARTED, DerbyImpl.getServerState());
			assertTrue(DerbyImpl.canStopServer());
			assertEquals(port, DerbyImpl.getServerPort());
			// The server's process id is read from derbyserver.pid in the database directory and
			// must match a live child of this JVM.
			long pid = Long.parseLong(Files.readString(databaseDir.resolve("derbyserver.pid")));
			assertTrue(ProcessHandle.current().children().anyMatch(p->p.pid() == pid && p.isAlive()));
			assertTrue(states.contains(DBServerState.STARTING));
			assertEquals(DBServerState.STARTED, states.get(states.size() - 1));
		}
		finally
		{
			derby.dispose(true);
			// Removed only after dispose, so the STOPPING and STOPPED notifications are still
			// recorded for the checks below.
			DerbyImpl.removeServerStateListener(listener);
		}
		assertEquals(DBServerState.STOPPED, DerbyImpl.getServerState());
		assertEquals(List.of(DBServerState.STOPPING, DBServerState.STOPPED), states.subList(states.size() - 2, states.size()));
		assertFalse(Files.exists(databaseDir.resolve("derbyserver.pid")));
		assertFalse(DerbyImpl.canStopServer());
	}

	@Test
	void probesSocket() throws Exception
	{
		try (ServerSocket listening = new ServerSocket(0))
		{
			assertEquals(DBServerState.CONNECTABLE,
							DerbyImpl.isSocketConnectable("localhost", listening.getLocalPort(), 2000, null));
		}
		// Once the socket is closed nothing listens on that port, so connecting fails. The
		// reserved .invalid domain never resolves, which gives INVALID_HOST.
		assertEquals(DBServerState.CONNECTION_FAILED, DerbyImpl.isSocketConnectable("localhost", freePort(), 2000, null));
		assertEquals(DBServerState.INVALID_HOST,
						DerbyImpl.isSocketConnectable("no-such-host.invalid", DerbyImpl.DERBY_DEFAULT_PORT, 2000, null));
	}

	@Test
	void rejectsInvalidArguments() throws Exception
	{
		// A regular file is passed where the drivers directory and then the database directory are
		// expected, and each must be refused.
		File file = Files.createFile(databaseDir.resolve("file")).toFile();
		assertThrows(IllegalArgumentException.class,
						()->new DerbyImpl(file, databaseDir.toFile(), true, "localhost", DerbyImpl.DERBY_DEFAULT_PORT, "db", true,
										"app", "app"));
		assertThrows(IllegalArgumentException.class,
						()->new DerbyImpl(DRIVERS_DIR, file, true, "localhost", freePort(), "db", true, "app", "app"));
		// 65536 is one past the highest TCP port, 65535.
		assertThrows(IllegalArgumentException.class, ()->start(databaseDir, 65536));
		// No failed construction leaves a server that this JVM could stop.
		assertFalse(DerbyImpl.canStopServer());
	}

	@Test
	void reusesServerThatAnswers() throws Exception
	{
		try (ServerSocket other = new ServerSocket(0))
		{
			// Another listener on the port: no process is started
			start(databaseDir, other.getLocalPort());
			assertEquals(DBServerState.CONNECTABLE, DerbyImpl.getServerState());
			assertFalse(DerbyImpl.canStopServer());
			assertFalse(ProcessHandle.current().children().findAny().isPresent());

			// A pid file naming a live process while the port answers: taken as started, and kept
			Path pidFile = databaseDir.resolve("derbyserver.pid");
			Files.writeString(pidFile, Long.toString(ProcessHandle.current().pid()));
			start(databaseDir, other.getLocalPort());
			assertEquals(DBServerState.STARTED, DerbyImpl.getServerState());
			assertFalse(DerbyImpl.canStopServer());
			assertTrue(Files.exists(pidFile));
		}
	}

	@Test
	void deletesStalePidFile() throws Exception
	{
		Path pidFile = databaseDir.resolve("derbyserver.pid");
		// Text that can't be read as a process id; start must overwrite it with the new server's
		// id rather than fail.
		Files.writeString(pidFile, "not a process id");
		DerbyImpl derby = start(databaseDir, freePort());
		try
		{
			assertEquals(DBServerState.STARTED, DerbyImpl.getServerState());
			assertNotEquals("not a process id", Files.readString(pidFile));
		}
		finally
		{
			derby.dispose(true);
		}
	}
}
