/*
 * Part of the stand-in for the office's Microsoft SQL Server (the sync server), not part of the app.
 * One client connection: the part of the TDS 7.1 protocol (SQL Server 2000) that the jTDS 1.3.1
 * driver uses for the app's sync. Pre-login (no encryption), login with SQL authentication, SQL
 * batches (EXEC of procedures, SET options, SELECT @@MAX_PRECISION), RPC calls with input and output
 * parameters, result sets, errors and attention. The procedures themselves are in SyncProcedures.
 */
package syncserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Serves one connection on its own thread and answers each request message in full before reading
 * the next, using one H2 connection per session that commits or rolls back after every procedure
 * call. Unlike SQL Server, it offers no encryption and accepts only SQL authentication. It runs no
 * T-SQL beyond procedure calls, SET, USE and three SELECT variables, and it rejects RPCs made by
 * procedure number.
 */
final class TdsSession implements Runnable, SyncProcedures.Output {

	private static final int PKT_QUERY = 1, PKT_RPC = 3, PKT_REPLY = 4, PKT_ATTENTION = 6, PKT_LOGIN = 0x10, PKT_PRELOGIN = 0x12;
	private static final int TOK_COLMETADATA = 0x81, TOK_ROW = 0xD1, TOK_ERROR = 0xAA, TOK_LOGINACK = 0xAD, TOK_ENVCHANGE = 0xE3,
			TOK_RETURNSTATUS = 0x79, TOK_RETURNVALUE = 0xAC, TOK_DONE = 0xFD, TOK_DONEPROC = 0xFE, TOK_DONEINPROC = 0xFF;
	private static final int DONE_MORE = 0x01, DONE_ERROR = 0x02, DONE_COUNT = 0x10, DONE_ATTN = 0x20;
	/* data types, as sent in column metadata and return values */
	private static final int T_INT = 0, T_BIGINT = 1, T_FLOAT = 2, T_BIT = 3, T_DATETIME = 4, T_NVARCHAR = 5, T_VARBINARY = 6;
	/** Cyrillic_General_CI_AS: code page 1251 for the non-Unicode strings jTDS may send. */
	private static final byte[] COLLATION = { 0x19, 0x04, (byte) 0xD0, 0x00, 0x00 };
	private static final Charset CP1251 = Charset.forName("windows-1251");
	private static final LocalDate DAY0 = LocalDate.of(1900, 1, 1);
	private static final List<String> STATEMENT_WORDS = Arrays.asList("EXEC", "EXECUTE", "SET", "SELECT", "USE");

	private final SyncServer server;
	private final Socket socket;
	private DataInputStream in;
	private OutputStream out;
	private final Buf buf = new Buf();
	private int packetSize = 4096;
	private String login;
	private Connection db;
	/** Whether the DONE closing the current statement ends the response. */
	private boolean lastStatement;

	TdsSession(SyncServer server, Socket socket) {
		this.server = server;
		this.socket = socket;
	}

	@Override
	public void run() {
		try {
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			while (true) {
				final int[] type = new int[1];
				final ByteBuffer msg = readMessage(type);
				switch (type[0]) {
				case PKT_PRELOGIN:
					preLogin();
					break;
				case PKT_LOGIN:
					if (!login(msg))
						return;
					break;
				case PKT_QUERY:
					batch(ucs2(msg, msg.remaining() / 2));
					break;
				case PKT_RPC:
					rpc(msg);
					break;
				case PKT_ATTENTION:
					// Attention is answered at once with a DONE carrying the attention flag; each
					// request has already run to completion by then, so nothing is cancelled,
					// unlike SQL Server, which stops the running request.
					done(TOK_DONE, DONE_ATTN, 0);
					break;
				default:
					throw new IOException("unsupported packet type " + type[0]);
				}
				flush();
			}
		} catch (EOFException e) {
			// the client closed the connection
		} catch (IOException | RuntimeException e) {
			server.log("connection closed: " + e);
		} finally {
			server.closed(socket);
			try {
				if (db != null)
					db.close();
			} catch (SQLException e) {
				// nothing more to do
			}
		}
	}

	/* ---- packets ---- */

	private ByteBuffer readMessage(int[] type) throws IOException {
		final ByteArrayOutputStream msg = new ByteArrayOutputStream();
		int status;
		do {
			type[0] = in.readUnsignedByte();
			status = in.readUnsignedByte();
			final int length = in.readUnsignedShort();
			in.readFully(new byte[4]);
			final byte[] data = new byte[length - 8];
			in.readFully(data);
			msg.write(data);
		} while ((status & 1) == 0);
		return ByteBuffer.wrap(msg.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
	}

	private void flush() throws IOException {
		final byte[] data = buf.toByteArray();
		buf.reset();
		int pos = 0, packetNo = 1;
		do {
			final int n = Math.min(packetSize - 8, data.length - pos);
			final boolean last = pos + n == data.length;
			out.write(new byte[] { PKT_REPLY, (byte) (last ? 1 : 0), (byte) ((n + 8) >> 8), (byte) (n + 8), 0, 0, (byte) packetNo++, 0 });
			out.write(data, pos, n);
			pos += n;
		} while (pos < data.length);
		out.flush();
	}

	/* ---- pre-login and login ---- */

	private void preLogin() {
		// options: version (6 bytes), encryption (1 byte: 2 = not supported), then the terminator
		buf.b(0).be16(11).be16(6).b(1).be16(17).be16(1).b(0xFF);
		// Answers encryption code 2 (not supported) whatever the client asks, so every session is
		// unencrypted, and reports a fixed server version.
		buf.b(8).b(0).be16(2039).be16(0).b(2);
	}

	private boolean login(ByteBuffer msg) throws IOException {
		final int requested = msg.getInt(8);
		if (requested >= 512 && requested <= 32767)
			packetSize = requested;
		login = loginField(msg, 40);
		final byte[] pwd = new byte[msg.getShort(46) * 2];
		for (int i = 0; i < pwd.length; i++) {
			final int b = (msg.get(msg.getShort(44) + i) & 0xFF) ^ 0xA5;
			pwd[i] = (byte) ((b << 4) | (b >> 4));
		}
		final String password = new String(pwd, StandardCharsets.UTF_16LE);
		String database = loginField(msg, 68);
		if (database.startsWith("[") && database.endsWith("]"))
			database = database.substring(1, database.length() - 1);
		if (database.length() == 0)
			database = server.database;
		if (!server.login.equals(login) || !server.password.equals(password)) {
			error(18456, 1, 14, "Login failed for user '" + login + "'.", "");
			done(TOK_DONE, DONE_ERROR, 0);
			flush();
			return false;
		}
		if (!server.database.equalsIgnoreCase(database)) {
			error(4060, 1, 11, "Cannot open database \"" + database + "\" requested by the login. The login failed.", "");
			error(18456, 1, 14, "Login failed for user '" + login + "'.", "");
			done(TOK_DONE, DONE_ERROR, 0);
			flush();
			return false;
		}
		try {
			db = server.openDatabase();
			db.setAutoCommit(false);
		} catch (SQLException e) {
			throw new IOException(e);
		}
		envChange(1, server.database, "master");
		envChange(4, String.valueOf(packetSize), "4096");
		buf.b(TOK_ENVCHANGE).le16(8).b(7).b(5).bytes(COLLATION).b(0);
		final String product = "Microsoft SQL Server";
		buf.b(TOK_LOGINACK).le16(10 + product.length() * 2).b(1).b(0x71).b(0).b(0).b(1).bvar(product).b(8).b(0).be16(2039);
		done(TOK_DONE, 0, 0);
		server.log("login " + login + " to " + server.database);
		return true;
	}

	private static String loginField(ByteBuffer msg, int at) {
		final ByteBuffer field = msg.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		field.position(msg.getShort(at));
		return ucs2(field, msg.getShort(at + 2));
	}

	private static String ucs2(ByteBuffer b, int chars) {
		final byte[] s = new byte[chars * 2];
		b.get(s);
		return new String(s, StandardCharsets.UTF_16LE);
	}

	/* ---- SQL batches ---- */

	/** One statement of a batch: its first word and its arguments. */
	private static final class Statement {
		final String word, name;
		final List<String> argNames = new ArrayList<>();
		final List<Object> args = new ArrayList<>();
		Statement(String word, String name) { this.word = word; this.name = name; }
	}

	private void batch(String sql) {
		final List<Statement> statements;
		try {
			statements = parseBatch(new Lexer(sql));
		} catch (IllegalArgumentException e) {
			error(102, 1, 15, e.getMessage(), "");
			done(TOK_DONE, DONE_ERROR, 0);
			return;
		}
		if (statements.isEmpty())
			done(TOK_DONE, 0, 0);
		for (int i = 0; i < statements.size(); i++) {
			lastStatement = i == statements.size() - 1;
			final Statement st = statements.get(i);
			switch (st.word) {
			case "EXEC":
				server.log("exec " + st.name + " " + st.argNames + " = " + st.args);
				execute(st.name, st.argNames, st.args, null);
				break;
			case "SELECT":
				select(st);
				break;
			case "USE":
				if (server.database.equalsIgnoreCase(st.name)) {
					done(TOK_DONE, lastStatement ? 0 : DONE_MORE, 0);
				} else {
					error(911, 1, 16, "Database '" + st.name + "' does not exist. Make sure that the name is entered correctly.", "");
					done(TOK_DONE, DONE_ERROR | (lastStatement ? 0 : DONE_MORE), 0);
				}
				break;
			default: // SET options change nothing here
				done(TOK_DONE, lastStatement ? 0 : DONE_MORE, 0);
			}
		}
	}

	private static List<Statement> parseBatch(Lexer lx) {
		final List<Statement> list = new ArrayList<>();
		while (lx.peek() != null) {
			if (lx.accept(";"))
				continue;
			final String first = lx.peek();
			String word = first.toUpperCase(Locale.ROOT);
			if (STATEMENT_WORDS.contains(word)) {
				lx.next();
			} else if (list.isEmpty() && lx.isWord()) {
				word = "EXEC"; // a batch may start with a procedure name alone
			} else {
				// Any statement other than EXEC, SET, SELECT or USE, or a bare procedure name at
				// the start of the batch, gets error 102 here, where SQL Server runs arbitrary
				// T-SQL.
				throw new IllegalArgumentException("Incorrect syntax near '" + first + "'.");
			}
			if (word.equals("EXECUTE"))
				word = "EXEC";
			final Statement st;
			if (word.equals("EXEC")) {
				st = new Statement(word, lx.word());
				while (lx.peek() != null && !lx.accept(";") && !STATEMENT_WORDS.contains(lx.peek().toUpperCase(Locale.ROOT))) {
					String argName = null;
					if (lx.peek().startsWith("@")) {
						argName = lx.next();
						lx.expect("=");
					}
					st.argNames.add(argName);
					st.args.add(lx.value());
					if (lx.peek() != null && (lx.peek().equalsIgnoreCase("OUTPUT") || lx.peek().equalsIgnoreCase("OUT")))
						lx.next();
					if (!lx.accept(","))
						break;
				}
			} else if (word.equals("SELECT")) {
				st = new Statement(word, null);
				do {
					st.args.add(lx.next());
				} while (lx.accept(","));
			} else if (word.equals("USE")) {
				st = new Statement(word, lx.word());
			} else {
				st = new Statement(word, null);
				while (lx.peek() != null && !lx.peek().equals(";") && !STATEMENT_WORDS.contains(lx.peek().toUpperCase(Locale.ROOT)))
					lx.next();
			}
			list.add(st);
		}
		return list;
	}

	private void select(Statement st) {
		final List<Object> row = new ArrayList<>();
		for (Object expr : st.args) {
			final String var = String.valueOf(expr).toUpperCase(Locale.ROOT);
			// Only these three variables are answered, with fixed values: @@TRANCOUNT is always 0
			// and @@VERSION is a fixed text, where SQL Server evaluates any expression and reports
			// its actual state.
			if (var.equals("@@MAX_PRECISION")) {
				row.add(38);
			} else if (var.equals("@@TRANCOUNT")) {
				row.add(0);
			} else if (var.equals("@@VERSION")) {
				row.add("Microsoft SQL Server stand-in (sync procedures only)");
			} else {
				error(208, 1, 16, "The sync server runs only its procedures; SELECT of '" + expr + "' is not supported.", "");
				done(TOK_DONE, DONE_ERROR | (lastStatement ? 0 : DONE_MORE), 0);
				return;
			}
		}
		buf.b(TOK_COLMETADATA).le16(row.size());
		for (Object v : row)
			column(v instanceof String ? T_NVARCHAR : T_INT, "");
		buf.b(TOK_ROW);
		for (Object v : row)
			value(v instanceof String ? T_NVARCHAR : T_INT, v);
		done(TOK_DONE, DONE_COUNT | (lastStatement ? 0 : DONE_MORE), 1);
	}

	/** Tokens of a T-SQL batch: words (with [quoted] parts and dots), @variables, literals, punctuation. */
	private static final class Lexer {
		private final String s;
		private int pos;
		private String tok;
		private Object literal;
		private boolean word;

		Lexer(String s) { this.s = s; advance(); }

		String peek() { return tok; }
		boolean isWord() { return word; }

		String next() {
			if (tok == null)
				throw new IllegalArgumentException("Incorrect syntax near the end of the batch.");
			final String t = tok;
			advance();
			return t;
		}

		boolean accept(String t) {
			if (t.equals(tok)) {
				advance();
				return true;
			}
			return false;
		}

		void expect(String t) {
			if (!accept(t))
				throw new IllegalArgumentException("Incorrect syntax near '" + tok + "'; expected '" + t + "'.");
		}

		String word() {
			if (!word)
				throw new IllegalArgumentException("Incorrect syntax near '" + tok + "'.");
			return next().replace("[", "").replace("]", "");
		}

		/** A parameter value: a number, a string, a 0x binary, NULL, DEFAULT or a bare word. */
		Object value() {
			final String t = tok;
			if (t == null || t.equals(",") || t.equals("=") || t.equals(";"))
				throw new IllegalArgumentException("Incorrect syntax near '" + t + "'.");
			final Object v = literal;
			final boolean w = word;
			advance();
			if (v != null)
				return v;
			if (w && t.equalsIgnoreCase("null"))
				return null;
			if (w && t.equalsIgnoreCase("default"))
				return SyncProcedures.DEFAULT;
			if (w)
				return t;
			throw new IllegalArgumentException("Incorrect syntax near '" + t + "'.");
		}

		private void advance() {
			literal = null;
			word = false;
			while (true) {
				while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
					pos++;
				if (s.startsWith("--", pos)) {
					while (pos < s.length() && s.charAt(pos) != '\n')
						pos++;
				} else if (s.startsWith("/*", pos)) {
					final int end = s.indexOf("*/", pos + 2);
					pos = end < 0 ? s.length() : end + 2;
				} else {
					break;
				}
			}
			if (pos >= s.length()) {
				tok = null;
				return;
			}
			final int start = pos;
			final char c = s.charAt(pos);
			if (c == '\'' || ((c == 'N' || c == 'n') && s.startsWith("'", pos + 1))) {
				pos = s.charAt(pos) == '\'' ? pos + 1 : pos + 2;
				final StringBuilder sb = new StringBuilder();
				while (true) {
					if (pos >= s.length())
						throw new IllegalArgumentException("Unclosed quotation mark after the character string '" + sb + "'.");
					if (s.charAt(pos) == '\'') {
						if (s.startsWith("''", pos)) {
							sb.append('\'');
							pos += 2;
							continue;
						}
						pos++;
						break;
					}
					sb.append(s.charAt(pos++));
				}
				literal = sb.toString();
			} else if (s.startsWith("0x", pos) || s.startsWith("0X", pos)) {
				pos += 2;
				while (pos < s.length() && Character.digit(s.charAt(pos), 16) >= 0)
					pos++;
				final String hex = s.substring(start + 2, pos);
				final byte[] b = new byte[hex.length() / 2];
				for (int i = 0; i < b.length; i++)
					b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
				literal = b;
			} else if (Character.isDigit(c) || ((c == '-' || c == '+' || c == '.') && pos + 1 < s.length() && (Character.isDigit(s.charAt(pos + 1)) || s.charAt(pos + 1) == '.'))) {
				pos++;
				while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.' || s.charAt(pos) == 'e' || s.charAt(pos) == 'E'
						|| ((s.charAt(pos) == '-' || s.charAt(pos) == '+') && (s.charAt(pos - 1) == 'e' || s.charAt(pos - 1) == 'E'))))
					pos++;
				final String num = s.substring(start, pos);
				final BigDecimal d = new BigDecimal(num);
				if (num.matches("[-+]?\\d+") && d.abs().compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0)
					literal = d.intValue();
				else if (num.matches("[-+]?\\d+"))
					literal = d.longValue();
				else if (num.contains("e") || num.contains("E"))
					literal = d.doubleValue();
				else
					literal = d;
			} else if (Character.isLetter(c) || c == '_' || c == '[' || c == '@' || c == '#') {
				while (pos < s.length()) {
					final char ch = s.charAt(pos);
					if (ch == '[') {
						final int end = s.indexOf(']', pos);
						if (end < 0)
							throw new IllegalArgumentException("Unclosed quotation mark after '" + s.substring(pos) + "'.");
						pos = end + 1;
					} else if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '.' || ch == '@' || ch == '#' || ch == '$') {
						pos++;
					} else {
						break;
					}
				}
				word = c != '@';
			} else {
				pos++;
			}
			tok = s.substring(start, pos);
		}
	}

	/* ---- RPC ---- */

	private void rpc(ByteBuffer msg) {
		while (msg.hasRemaining()) {
			final int nameLen = msg.getShort() & 0xFFFF;
			if (nameLen == 0xFFFF) {
				// A call by procedure number rather than by name gets error 2812 here, where SQL
				// Server runs the numbered system procedure.
				final int procId = msg.getShort();
				error(2812, 62, 16, "The sync server runs only its own procedures; system procedure #" + procId + " is not supported.", "");
				done(TOK_DONEPROC, DONE_ERROR, 0);
				return;
			}
			final String proc = ucs2(msg, nameLen).replace("[", "").replace("]", "");
			msg.getShort(); // option flags
			final List<Object> args = new ArrayList<>();
			final List<Boolean> outputs = new ArrayList<>();
			while (msg.hasRemaining() && (msg.get(msg.position()) & 0xFF) != 0x80 && (msg.get(msg.position()) & 0xFF) != 0xFF) {
				ucs2(msg, msg.get() & 0xFF); // parameter name: jTDS passes them by position
				outputs.add((msg.get() & 1) != 0);
				args.add(readParam(msg));
			}
			if (msg.hasRemaining())
				msg.get(); // separator of batched calls
			lastStatement = !msg.hasRemaining();
			server.log("rpc " + proc + " " + args);
			final List<String> names = new ArrayList<>();
			for (int i = 0; i < args.size(); i++)
				names.add(null);
			execute(proc, names, args, outputs);
		}
	}

	private Object readParam(ByteBuffer m) {
		final int type = m.get() & 0xFF;
		switch (type) {
		case 0x30: return (int) m.get() & 0xFF;
		case 0x34: return (int) m.getShort();
		case 0x38: return m.getInt();
		case 0x7F: return m.getLong();
		case 0x32: return m.get() != 0;
		case 0x3E: return m.getDouble();
		case 0x3D: return datetime(m.getInt(), m.getInt());
		case 0x26: // INTN
		case 0x6D: // FLTN
		case 0x68: // BITN
		case 0x6F: { // DATETIMN
			m.get();
			final int len = m.get() & 0xFF;
			if (len == 0)
				return null;
			if (type == 0x26)
				return len == 1 ? (int) m.get() & 0xFF : len == 2 ? (int) m.getShort() : len == 4 ? (Object) m.getInt() : (Object) m.getLong();
			if (type == 0x6D)
				return len == 4 ? (double) m.getFloat() : m.getDouble();
			if (type == 0x68)
				return m.get() != 0;
			return len == 4 ? datetime(m.getShort() & 0xFFFF, (m.getShort() & 0xFFFF) * 60 * 300) : datetime(m.getInt(), m.getInt());
		}
		case 0x6A: // DECIMALN
		case 0x6C: { // NUMERICN
			m.get();
			m.get();
			final int scale = m.get();
			final int len = m.get() & 0xFF;
			if (len == 0)
				return null;
			final boolean positive = m.get() == 1;
			final byte[] mag = new byte[len - 1];
			for (int i = mag.length - 1; i >= 0; i--)
				mag[i] = m.get();
			final BigDecimal d = new BigDecimal(new BigInteger(1, mag), scale);
			return positive ? d : d.negate();
		}
		case 0xE7: // NVARCHAR
		case 0xEF: // NCHAR
		case 0xA7: // VARCHAR
		case 0xAF: // CHAR
		case 0xA5: // VARBINARY
		case 0xAD: { // BINARY
			m.getShort();
			if (type != 0xA5 && type != 0xAD)
				m.position(m.position() + 5); // collation
			final int len = m.getShort() & 0xFFFF;
			if (len == 0xFFFF)
				return null;
			final byte[] b = new byte[len];
			m.get(b);
			return type == 0xA5 || type == 0xAD ? b : new String(b, type == 0xE7 || type == 0xEF ? StandardCharsets.UTF_16LE : CP1251);
		}
		case 0x22: // IMAGE
		case 0x23: // TEXT
		case 0x63: { // NTEXT
			m.getInt();
			if (type != 0x22)
				m.position(m.position() + 5);
			final byte[] b = new byte[m.getInt()];
			m.get(b);
			return type == 0x22 ? b : new String(b, type == 0x63 ? StandardCharsets.UTF_16LE : CP1251);
		}
		default:
			// Parameter types other than those above end the connection, because run treats the
			// exception as fatal, where SQL Server accepts them.
			throw new IllegalStateException("unsupported parameter type 0x" + Integer.toHexString(type));
		}
	}

	private static LocalDateTime datetime(int days, int ticks) {
		return DAY0.plusDays(days).atStartOfDay().plusNanos(Math.round(ticks * (1_000_000_000.0 / 300)));
	}

	/* ---- running a procedure ---- */

	/** Runs one procedure call; outputs is null for a SQL batch, else it flags the RPC's output parameters. */
	private void execute(String proc, List<String> argNames, List<Object> args, List<Boolean> outputs) {
		final String name = proc.toLowerCase(Locale.ROOT).startsWith("dbo.") ? proc.substring(4) : proc;
		final int more = lastStatement ? 0 : DONE_MORE;
		Object[] values = null;
		int status = 0;
		try {
			values = server.procedures.call(db, name, argNames, args, this);
			// Each procedure call commits on its own, and SET options are ignored, so a client
			// cannot group several calls into one transaction as it could with SQL Server.
			db.commit();
		} catch (SyncProcedures.ProcError e) {
			rollback();
			error(e.number, 1, 16, e.getMessage(), name);
			status = -6;
		} catch (SQLException e) {
			rollback();
			error(50000, 1, 16, e.getMessage(), name);
			status = -6;
		}
		buf.b(TOK_RETURNSTATUS).le32(status);
		if (outputs != null) {
			for (int i = 0; i < outputs.size(); i++) {
				if (!outputs.get(i))
					continue;
				final Object v = values == null || i >= values.length ? null : values[i];
				final int t = typeOf(v);
				// Output parameters are named @p1, @p2 and so on by position, not by the
				// procedure's declared parameter names as SQL Server returns them.
				buf.b(TOK_RETURNVALUE).le16(i).bvar("@p" + (i + 1)).b(1).le16(0).le16(1);
				typeInfo(t);
				value(t, v);
			}
		}
		done(TOK_DONEPROC, more | (status != 0 ? DONE_ERROR : 0), 0);
	}

	private void rollback() {
		try {
			db.rollback();
		} catch (SQLException e) {
			server.log("rollback failed: " + e);
		}
	}

	@Override
	public void resultSet(ResultSet rs) throws SQLException {
		final ResultSetMetaData meta = rs.getMetaData();
		final int n = meta.getColumnCount();
		final int[] types = new int[n];
		buf.b(TOK_COLMETADATA).le16(n);
		for (int i = 0; i < n; i++) {
			types[i] = typeOf(meta.getColumnType(i + 1));
			column(types[i], meta.getColumnLabel(i + 1));
		}
		int count = 0;
		while (rs.next()) {
			buf.b(TOK_ROW);
			for (int i = 0; i < n; i++)
				value(types[i], types[i] == T_DATETIME ? rs.getObject(i + 1, LocalDateTime.class) : rs.getObject(i + 1));
			count++;
		}
		done(TOK_DONEINPROC, DONE_MORE | DONE_COUNT, count);
	}

	@Override
	public void rowCount(int count) {
		done(TOK_DONEINPROC, DONE_MORE | DONE_COUNT, count);
	}

	/* ---- tokens and values ---- */

	private void done(int token, int status, int count) {
		buf.b(token).le16(status).le16(token == TOK_DONEPROC || token == TOK_DONEINPROC ? 0xE0 : 0xC1).le32(count);
	}

	private void error(int number, int state, int severity, String message, String proc) {
		final String srv = "SYNCSERVER";
		buf.b(TOK_ERROR).le16(4 + 1 + 1 + 2 + message.length() * 2 + 1 + srv.length() * 2 + 1 + proc.length() * 2 + 2);
		buf.le32(number).b(state).b(severity).le16(message.length()).str(message).bvar(srv).bvar(proc).le16(1);
		server.log("error " + number + ": " + message);
	}

	private void envChange(int type, String newValue, String oldValue) {
		buf.b(TOK_ENVCHANGE).le16(3 + (newValue.length() + oldValue.length()) * 2).b(type).bvar(newValue).bvar(oldValue);
	}

	private void column(int type, String name) {
		buf.le16(0).le16(1); // user type, flags: nullable
		typeInfo(type);
		buf.bvar(name);
	}

	private static int typeOf(int sqlType) {
		switch (sqlType) {
		case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return T_INT;
		case Types.BIGINT: return T_BIGINT;
		// DECIMAL and NUMERIC columns go out as 8-byte float, where SQL Server would send them as
		// decimal values.
		case Types.DOUBLE: case Types.FLOAT: case Types.REAL: case Types.DECIMAL: case Types.NUMERIC: return T_FLOAT;
		case Types.BOOLEAN: case Types.BIT: return T_BIT;
		case Types.DATE: case Types.TIMESTAMP: case Types.TIME: case Types.TIMESTAMP_WITH_TIMEZONE: return T_DATETIME;
		case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return T_VARBINARY;
		default: return T_NVARCHAR;
		}
	}

	private static int typeOf(Object v) {
		if (v instanceof Integer) return T_INT;
		if (v instanceof Long) return T_BIGINT;
		if (v instanceof Number) return T_FLOAT;
		if (v instanceof Boolean) return T_BIT;
		if (v instanceof LocalDateTime) return T_DATETIME;
		if (v instanceof byte[]) return T_VARBINARY;
		return v == null ? T_INT : T_NVARCHAR;
	}

	private void typeInfo(int t) {
		switch (t) {
		case T_INT: buf.b(0x26).b(4); break;
		case T_BIGINT: buf.b(0x26).b(8); break;
		case T_FLOAT: buf.b(0x6D).b(8); break;
		case T_BIT: buf.b(0x68).b(1); break;
		case T_DATETIME: buf.b(0x6F).b(8); break;
		case T_VARBINARY: buf.b(0xA5).le16(8000); break;
		default: buf.b(0xE7).le16(8000).bytes(COLLATION);
		}
	}

	private void value(int t, Object v) {
		if (v == null) {
			if (t == T_NVARCHAR || t == T_VARBINARY)
				buf.le16(0xFFFF);
			else
				buf.b(0);
			return;
		}
		switch (t) {
		case T_INT: buf.b(4).le32(((Number) v).intValue()); break;
		case T_BIGINT: buf.b(8).le64(((Number) v).longValue()); break;
		case T_FLOAT: buf.b(8).le64(Double.doubleToLongBits(((Number) v).doubleValue())); break;
		case T_BIT: buf.b(1).b(Boolean.TRUE.equals(v) || (v instanceof Number && ((Number) v).intValue() != 0) ? 1 : 0); break;
		case T_DATETIME: {
			final LocalDateTime d = (LocalDateTime) v;
			final long ticks = Math.min(Math.round(d.toLocalTime().toNanoOfDay() / (1_000_000_000.0 / 300)), 300L * 86400 - 1);
			buf.b(8).le32((int) ChronoUnit.DAYS.between(DAY0, d.toLocalDate())).le32((int) ticks);
			break;
		}
		case T_VARBINARY: {
			final byte[] b = (byte[]) v;
			buf.le16(b.length).bytes(b);
			break;
		}
		default: {
			String s = String.valueOf(v);
			// Text longer than 4000 characters, the most the declared nvarchar type holds, is cut
			// short, where SQL Server sends such values whole as nvarchar(max).
			if (s.length() > 4000)
				s = s.substring(0, 4000);
			buf.le16(s.length() * 2).str(s);
		}
		}
	}

	/** The response being built, written little-endian unless the method says otherwise. */
	private static final class Buf extends ByteArrayOutputStream {
		Buf b(int v) { write(v); return this; }
		Buf le16(int v) { write(v); write(v >> 8); return this; }
		Buf be16(int v) { write(v >> 8); write(v); return this; }
		Buf le32(int v) { return le16(v).le16(v >> 16); }
		Buf le64(long v) { return le32((int) v).le32((int) (v >> 32)); }
		Buf bytes(byte[] b) { write(b, 0, b.length); return this; }
		Buf str(String s) { return bytes(s.getBytes(StandardCharsets.UTF_16LE)); }
		Buf bvar(String s) { return b(s.length()).str(s); }
	}
}
