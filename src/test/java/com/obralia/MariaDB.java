/*
 * Starts a MariaDB server for tests and loads the application's schema into it. The constructor
 * initialises a fresh data folder under target and finds a free loopback port by briefly binding
 * port 0. It then starts mariadbd with its logs in that folder, waits for the socket file, creates
 * the pgilog database and feeds it src/main/sql/pgilog.sql through the client. Tests open JDBC
 * connections with connect and must call stop to end the server process.
 */
package com.obralia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

/** A private mariadbd on loopback, its data in a folder under target/, with the schema of src/main/sql loaded. */
public class MariaDB
{
	public final Path dir;
	public final String url;
	private final Process server;

	public MariaDB() throws Exception
	{
		dir = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "mariadb").toAbsolutePath();
		run(null, "mariadb-install-db", "--no-defaults", "--datadir=" + dir.resolve("data"), "--user=root",
			"--auth-root-authentication-method=normal", "--skip-test-db");
		int nPort;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			nPort = socket.getLocalPort();
		}
		server = new ProcessBuilder("mariadbd", "--no-defaults", "--datadir=" + dir.resolve("data"),
			"--socket=" + dir.resolve("sock"), "--port=" + nPort, "--bind-address=127.0.0.1", "--user=root",
			"--skip-grant-tables", "--log-error=" + dir.resolve("error.log"), "--pid-file=" + dir.resolve("pid"))
			.redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
		url = "jdbc:mariadb://127.0.0.1:" + nPort + "/pgilog?user=root";
		// Polls at most 300 times, 100 ms apart, so about 30 seconds; if the socket never appears,
		// the loop just ends and the next client call fails its exit-code assertion.
		for (int i = 0; i < 300 && !Files.exists(dir.resolve("sock")); i++)
			Thread.sleep(100);
		run(null, "mariadb", "--no-defaults", "--socket=" + dir.resolve("sock"), "-e", "CREATE DATABASE pgilog");
		run(new File("src/main/sql/pgilog.sql"), "mariadb", "--no-defaults", "--socket=" + dir.resolve("sock"), "pgilog");
	}

	private static void run(File input, String... command) throws Exception
	{
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		if (input != null)
			builder.redirectInput(input);
		Process process = builder.start();
		// All output is read before waitFor, so a chatty command cannot block on a full pipe, and
		// it becomes the assertion message when the exit code is not 0.
		String strOutput = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), String.join(" ", command) + ": " + strOutput);
	}

	public Connection connect() throws Exception
	{
		return DriverManager.getConnection(url);
	}

	public void stop() throws Exception
	{
		server.destroy();
		server.waitFor();
	}
}
