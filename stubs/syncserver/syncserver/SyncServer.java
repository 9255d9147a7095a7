/*
 * Stand-in for the office's Microsoft SQL Server that the app syncs with over jTDS (not part of the
 * app; built for the tests and for its own start command, see README "Sync server stand-in").
 * It listens on a TCP port of this machine (loopback unless told otherwise), accepts only its own
 * login, password and database, speaks TDS (TdsSession) and runs the sync procedures
 * (SyncProcedures) on its data: an in-memory H2 database loaded from syncserver-data.sql.
 */
package syncserver;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.h2.tools.RunScript;

/**
 * Accepts just one login, password and database, always binds the loopback address, and serves
 * data from an in-memory H2 database loaded afresh from syncserver-data.sql on each start, so
 * nothing survives close; SQL Server holds many logins and databases on disk.
 */
public class SyncServer implements Closeable {

	private static final AtomicInteger instances = new AtomicInteger();

	final String database, login, password;
	final SyncProcedures procedures = new SyncProcedures();
	private final String dbUrl;
	/** Keeps the in-memory database alive while the server runs. */
	private final Connection keeper;
	private final ServerSocket serverSocket;
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
	private volatile boolean verbose;

	/**
	 * Starts a server on the given loopback port (0: a free port), accepting the given login and
	 * password for the given database, with the data of the bundled syncserver-data.sql.
	 */
	public SyncServer(int port, String database, String login, String password) throws IOException, SQLException {
		this.database = database;
		this.login = login;
		this.password = password;
		dbUrl = "jdbc:h2:mem:syncserver" + instances.incrementAndGet() + ";DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
		keeper = DriverManager.getConnection(dbUrl);
		try (Reader r = new InputStreamReader(SyncServer.class.getResourceAsStream("/syncserver-data.sql"), StandardCharsets.UTF_8)) {
			RunScript.execute(keeper, r);
		}
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		final Thread acceptor = new Thread(this::accept, "syncserver-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Starts a server on a free loopback port with the bundled data. */
	public SyncServer(String database, String login, String password) throws IOException, SQLException {
		this(0, database, login, password);
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** A new connection to the server's data (H2), for a look at it or a change by hand. */
	public Connection openDatabase() throws SQLException {
		return DriverManager.getConnection(dbUrl);
	}

	/** Registers a mobile device's serial number (App.getDeviceID()) if it is not registered yet. */
	public void registerDevice(String serialNo) throws SQLException {
		try (PreparedStatement st = keeper.prepareStatement("insert into MobDevices (SerialNo, MobDeviceCode, IsActive) "
				+ "select ?, coalesce(max(MobDeviceCode), 0) + 1, true from MobDevices where not exists (select 1 from MobDevices where SerialNo = ?)")) {
			st.setString(1, serialNo);
			st.setString(2, serialNo);
			st.executeUpdate();
		}
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	void log(String message) {
		if (verbose)
			System.out.println("syncserver: " + message);
	}

	void closed(Socket socket) {
		clients.remove(socket);
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				clients.add(socket);
				final Thread t = new Thread(new TdsSession(this, socket), "syncserver-" + socket.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
		for (Socket s : clients)
			closed(s);
		try (Connection c = keeper) {
			c.createStatement().execute("shutdown");
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Command line: [--port N] [--database NAME] [--login NAME] [--password TEXT]
	 * [--device SERIAL]... Runs until stopped (Ctrl+C).
	 */
	public static void main(String[] args) throws Exception {
		int port = 1433;
		String database = "MobileTrade", login = "mtsync", password = "mtsync";
		final java.util.List<String> devices = new java.util.ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			final String a = args[i];
			if (i + 1 >= args.length)
				throw new IllegalArgumentException("missing value of " + a);
			final String v = args[++i];
			switch (a) {
			case "--port": port = Integer.parseInt(v); break;
			case "--database": database = v; break;
			case "--login": login = v; break;
			case "--password": password = v; break;
			case "--device": devices.add(v); break;
			default: throw new IllegalArgumentException("unknown option " + a);
			}
		}
		final SyncServer server = new SyncServer(port, database, login, password);
		for (String d : devices)
			server.registerDevice(d);
		server.setVerbose(true);
		System.out.println("Sync server stand-in listening on 127.0.0.1:" + server.getPort() + ", database " + database + ", login " + login);
		Thread.currentThread().join();
	}
}
