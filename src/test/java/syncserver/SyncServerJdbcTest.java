package syncserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The sync server stand-in as the jTDS driver sees it, before the app's SyncDataTask drives it. */
public class SyncServerJdbcTest {

	private SyncServer server;
	private Connection con;

	@Before
	public void setUp() throws Exception {
		server = new SyncServer("MobileTrade", "mtsync", "secret");
		server.registerDevice("dev-1");
		con = connect("[MobileTrade]", "mtsync", "secret", ";ssl=request");
	}

	@After
	public void tearDown() throws Exception {
		con.close();
		server.close();
	}

	private Connection connect(String db, String login, String password, String extra) throws SQLException {
		return DriverManager.getConnection("jdbc:jtds:sqlserver://127.0.0.1:" + server.getPort() + ";DatabaseName=" + db + ";loginTimeout=10" + extra, login, password);
	}

	private static void assertError(String expected, ThrowingRunnable r) {
		try {
			r.run();
			fail("expected the server error: " + expected);
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(expected));
		}
	}

	private interface ThrowingRunnable {
		void run() throws SQLException;
	}

	@Test
	public void loginAcceptsOnlyItsOwnLoginPasswordAndDatabase() {
		assertError("Login failed for user 'mtsync'", () -> connect("MobileTrade", "mtsync", "wrong", ""));
		assertError("Login failed for user 'other'", () -> connect("MobileTrade", "other", "secret", ""));
		assertError("Cannot open database \"Other\"", () -> connect("Other", "mtsync", "secret", ""));
	}

	@Test
	public void execBatchReturnsReferenceRowsUnderTheRemoteNames() throws Exception {
		final Statement st = con.createStatement();
		ResultSet rs = st.executeQuery("exec dbo.mtc_get_refWares_Remote @SerialNo = 'dev-1', @ManagerID = 1");
		final ResultSetMetaData meta = rs.getMetaData();
		assertEquals("_id", meta.getColumnName(1));
		assertEquals("SecondaryUnitRatio", meta.getColumnName(9));
		assertEquals(Types.INTEGER, meta.getColumnType(1));
		assertEquals(Types.DOUBLE, meta.getColumnType(9));
		assertTrue(rs.next());
		assertEquals("Сік яблучний 1 л", rs.getString("WareName"));
		assertEquals(12.0, rs.getDouble("SecondaryUnitRatio"), 0);
		// manager-bound and date-window filters: of manager 1's three visits one is a month old
		final String today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
		rs = st.executeQuery("exec dbo.mtc_get_refEmpClientVisits_Remote @SerialNo = 'dev-1', @ManagerID = 1, @BDate = '" + today + "', @EDate = null");
		int visits = 0;
		while (rs.next()) {
			assertEquals(1, rs.getInt("EmpID"));
			assertTrue(rs.getTimestamp("VisitDate").after(new Timestamp(System.currentTimeMillis())));
			visits++;
		}
		assertEquals(2, visits);
		// a batch of several commands, as Statement.executeBatch sends the PIN-code changes
		st.addBatch("exec dbo.mtc_upd_EmpPINCode_Remote @SerialNo = 'dev-1', @EmpID = 1, @PINCode = '4321'");
		st.addBatch("exec dbo.mtc_upd_EmpPINCode_Remote @SerialNo = 'dev-1', @EmpID = 2, @PINCode = N'8765'");
		assertEquals(2, st.executeBatch().length);
		rs = st.executeQuery("exec dbo.mtc_get_refEmps_Remote @SerialNo = 'dev-1'");
		rs.next();
		assertEquals("4321", rs.getString("PINCode"));
		rs.next();
		assertEquals("8765", rs.getString("PINCode"));
	}

	@Test
	public void orderUploadByRpcReturnsOutputsAndComesBackUntilReset() throws Exception {
		final CallableStatement draft = con.prepareCall("{ call dbo.mtc_ins_DraftOrder_Remote ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? }");
		draft.registerOutParameter(17, Types.INTEGER);
		final Object[] in = { "dev-1", "call-1", 1, new Timestamp(System.currentTimeMillis()), null, 1, 1, 1, 2, 1, 3, 14.0, "Note", "001000007", 71, 1 };
		for (int i = 0; i < in.length; i++) {
			if (in[i] == null)
				draft.setNull(i + 1, Types.TIMESTAMP);
			else
				draft.setObject(i + 1, in[i]);
		}
		draft.execute();
		final int draftId = draft.getInt(17);

		final CallableStatement pos = con.prepareCall("{ call dbo.mtc_ins_DraftOrderWares_Remote ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? }");
		pos.registerOutParameter(12, Types.INTEGER);
		final Object[] line = { "dev-1", 1, "call-1", draftId, 1, 2, 3.0, 41.0, 123.0, 1, 1 };
		for (int i = 0; i < line.length; i++)
			pos.setObject(i + 1, line[i]);
		pos.setNull(10, Types.DECIMAL); // the price list is taken from the order's first line: none here
		pos.execute();

		final CallableStatement imp = con.prepareCall("{ call dbo.mtc_exe_Import_docExp_Remote ?, ?, ?, ?, ?, ?, ?, ? }");
		imp.setString(1, "dev-1");
		imp.setInt(2, 1);
		imp.setString(3, "call-1");
		imp.setInt(4, draftId);
		imp.registerOutParameter(5, Types.INTEGER);
		imp.registerOutParameter(6, Types.INTEGER);
		imp.registerOutParameter(7, Types.VARCHAR);
		imp.registerOutParameter(8, Types.TIMESTAMP);
		imp.execute();
		final int docId = imp.getInt(5);
		assertEquals(1, imp.getInt(6));
		assertEquals(String.format("EXP-%06d", docId), imp.getString(7));
		assertTrue(Math.abs(imp.getTimestamp(8).getTime() - System.currentTimeMillis()) < 5000);
		assertError("Draft order " + draftId, imp::execute);

		// unsynced headers of manager 1: the changed sample order and the new one
		final String headers = "exec dbo.mtc_get_docExp_Remote @SerialNo = 'dev-1', @ManagerID = 1, @UnsyncOnly = 1, @BDate = null, @EDate = null, @TopDocCount = null";
		ResultSet rs = con.createStatement().executeQuery(headers);
		assertTrue(rs.next());
		assertEquals(docId, rs.getInt("IntDocID"));
		assertEquals(0, rs.getInt("SyncStatus")); // new
		assertEquals(1, rs.getInt("DocRowCount"));
		assertEquals(123.0, rs.getDouble("TSum_wt"), 0);
		assertFalse(rs.getBoolean("IsCompleted"));
		final Timestamp changed = rs.getTimestamp("StateChangeDate");
		assertTrue(rs.next());
		assertFalse(rs.next());

		final CallableStatement wares = con.prepareCall("{ call dbo.mtc_get_docExpWares_Ex_Remote ?, ?, ?, ? }");
		wares.setString(1, "dev-1");
		wares.setInt(2, 1);
		wares.setBytes(3, new byte[] { 0, 0, (byte) (docId >> 8), (byte) docId, 0, 0, 3, (byte) 0x85 });
		wares.setBytes(4, new byte[] { 0, 0, 0, 1, 0, 0, 0, 1 });
		rs = wares.executeQuery();
		int rows = 0;
		while (rs.next())
			rows += rs.getInt("IntDocID") == docId ? rs.getInt("WareID") * 10 : 1;
		assertEquals(22, rows); // the new order's ware 2 and the two lines of order 901

		final CallableStatement reset = con.prepareCall("{ call dbo.mtc_ResetStatusDocExp_Ex_Remote ?, ?, ?, ?, ? }");
		reset.setString(1, "dev-1");
		reset.setInt(2, 1);
		reset.setBytes(3, new byte[] { 0, 0, (byte) (docId >> 8), (byte) docId });
		reset.setBytes(4, new byte[] { 0, 0, 0, 1 });
		reset.setTimestamp(5, changed);
		reset.execute();
		rs = con.createStatement().executeQuery(headers);
		assertTrue(rs.next());
		assertEquals(902, rs.getInt("IntDocID"));
		assertFalse(rs.next());
	}

	@Test
	public void procedureErrorsReachTheClientAsServerErrors() throws Exception {
		final Statement st = con.createStatement();
		assertError("Mobile device 'unknown' is not registered", () -> st.execute("exec dbo.mtc_CheckDeviceParams_Remote @SerialNo = 'unknown', @ManagerID = null"));
		st.execute("exec dbo.mtc_CheckDeviceParams_Remote @SerialNo = 'dev-1', @ManagerID = null");
		assertError("Employee 3 may not log in", () -> st.execute("exec dbo.mtc_CheckDeviceParams_Remote @SerialNo = 'dev-1', @ManagerID = 3"));
		assertError("Could not find stored procedure 'mtc_nothing'", () -> st.execute("exec dbo.mtc_nothing"));
		assertError("expects parameter '@ManagerID'", () -> st.executeQuery("exec dbo.mtc_get_docCashRec_Remote @SerialNo = 'dev-1'"));
		final CallableStatement pay = con.prepareCall("{ call dbo.mtc_exe_Import_docCashRec_Remote ?, ?, ?, ?, ?, ?, ?, ?, ? }");
		final Object[] in = { "dev-1", 1, 1, new Timestamp(System.currentTimeMillis()), 1, 1, 100.0, 555, 1 };
		for (int i = 0; i < in.length; i++)
			pay.setObject(i + 1, in[i]);
		assertError("Order 555/1 of manager 1 does not exist", pay::execute);
		// the connection stays usable after errors
		assertTrue(st.executeQuery("exec dbo.mtc_get_refReckTypes_Remote @SerialNo = 'dev-1', @ManagerID = 1").next());
	}
}
