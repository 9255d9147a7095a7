/*
 * Part of the stand-in for the office's Microsoft SQL Server (the sync server), not part of the app.
 * The stored procedures the app calls, each doing its work on the server's data in H2 (tables of
 * syncserver-data.sql): the device check, PIN codes, the reference data (mtc_get_*_Remote), the
 * order and payment upload, the document downloads and the resets of their sync status.
 * Document SyncStatus values, the app's App.ExternalSyncStatus: 0 new, 1 changed, 2 synced, 3 deleted
 * (IsDeleted set); a reset sets 2.
 */
package syncserver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SyncProcedures {

	static final int NEW = 0, CHANGED = 1, SYNCED = 2, DELETED = 3;

	/** The DEFAULT keyword given as a parameter value. */
	static final Object DEFAULT = new Object();

	/** Where a procedure sends its results. */
	interface Output {
		void resultSet(ResultSet rs) throws SQLException;
		void rowCount(int count);
	}

	/** An error the procedure raises, sent to the client as a server error. */
	static final class ProcError extends Exception {
		final int number;
		ProcError(int number, String message) {
			super(message);
			this.number = number;
		}
	}

	private interface Body {
		void run(Call c) throws SQLException, ProcError;
	}

	/** A parameter: name, type (i int, f float, s string, d datetime, b varbinary, k int or varbinary keys). */
	private static final class Param {
		final String name;
		final char type;
		final boolean hasDefault, out;
		Param(String decl) {
			final String[] w = decl.trim().split("\\s+");
			name = w[0];
			type = w[1].charAt(0);
			// Only whether a default exists is kept, not its value: a parameter left out stays
			// null in call, so @UnsyncOnly left out fails its req check, while SQL Server would
			// use its declared default of 1.
			hasDefault = decl.contains("=");
			out = w[w.length - 1].equals("out");
		}
	}

	private static final class Proc {
		final String name;
		final Param[] params;
		final Body body;
		Proc(String name, String signature, Body body) {
			this.name = name;
			final String[] decls = signature.split(",");
			params = new Param[decls.length];
			for (int i = 0; i < decls.length; i++)
				params[i] = new Param(decls[i]);
			this.body = body;
		}
	}

	private final Map<String, Proc> procs = new HashMap<>();

	private void def(String name, String signature, Body body) {
		procs.put(name.toLowerCase(Locale.ROOT), new Proc(name, signature, body));
	}

	/**
	 * Runs a procedure. argNames holds the @name of each argument, or null for one given by
	 * position. Returns the values of all parameters after the call (output parameters set).
	 */
	Object[] call(Connection db, String name, List<String> argNames, List<Object> args, Output out) throws SQLException, ProcError {
		final Proc p = procs.get(name.toLowerCase(Locale.ROOT));
		if (p == null)
			throw new ProcError(2812, "Could not find stored procedure '" + name + "'.");
		final Object[] v = new Object[p.params.length];
		final boolean[] given = new boolean[v.length];
		for (int i = 0; i < args.size(); i++) {
			// A positional argument takes the parameter at its own index even after named ones,
			// and a parameter given twice keeps the later value; SQL Server rejects both cases
			// with an error instead.
			int k = i;
			if (argNames.get(i) != null) {
				for (k = 0; k < v.length && !p.params[k].name.equalsIgnoreCase(argNames.get(i)); k++)
					;
				if (k == v.length)
					throw new ProcError(8145, argNames.get(i) + " is not a parameter for procedure " + p.name + ".");
			} else if (k >= v.length) {
				throw new ProcError(8144, "Procedure or function " + p.name + " has too many arguments specified.");
			}
			if (args.get(i) != DEFAULT) {
				v[k] = convert(args.get(i), p.params[k]);
				given[k] = true;
			}
		}
		// Output parameters may be left out here even without a default, whereas SQL Server
		// demands every parameter that has no default, output ones included, and raises error 201.
		for (int k = 0; k < v.length; k++)
			if (!given[k] && !p.params[k].hasDefault && !p.params[k].out)
				throw new ProcError(201, "Procedure or function '" + p.name + "' expects parameter '" + p.params[k].name + "', which was not supplied.");
		p.body.run(new Call(db, p, v, out));
		return v;
	}

	private static Object convert(Object v, Param p) throws ProcError {
		if (v == null)
			return null;
		try {
			switch (p.type) {
			case 'i':
				if (v instanceof Boolean)
					return (Boolean) v ? 1 : 0;
				return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
			case 'f':
				return v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(v.toString().trim());
			case 's':
				return v.toString();
			case 'd':
				if (v instanceof LocalDateTime)
					return v;
				final String s = v.toString().trim();
				if (s.matches("\\d{8}"))
					return LocalDate.parse(s, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay();
				if (s.matches("\\d{4}-\\d\\d-\\d\\d"))
					return LocalDate.parse(s).atStartOfDay();
				// The parsed value keeps its full fraction of a second, whereas a SQL Server
				// datetime parameter rounds it to steps of 1/300 s.
				return Timestamp.valueOf(s.replace('T', ' ')).toLocalDateTime();
			case 'b':
				if (v instanceof byte[])
					return v;
				break;
			case 'k':
				if (v instanceof byte[] || v instanceof Integer)
					return v;
				break;
			}
		} catch (RuntimeException e) {
			// reported below
		}
		throw new ProcError(8114, "Error converting " + v.getClass().getSimpleName() + " value '" + v + "' to the type of " + p.name + ".");
	}

	/** One running call: its parameter values, the database and the output. */
	private static final class Call {
		final Connection db;
		final Proc proc;
		final Object[] v;
		final Output out;

		Call(Connection db, Proc proc, Object[] v, Output out) {
			this.db = db;
			this.proc = proc;
			this.v = v;
			this.out = out;
		}

		private int index(String name) {
			for (int k = 0; k < v.length; k++)
				if (proc.params[k].name.equalsIgnoreCase(name))
					return k;
			throw new IllegalArgumentException(name);
		}

		Object get(String name) { return v[index(name)]; }
		Integer i(String name) { return (Integer) get(name); }
		String s(String name) { return (String) get(name); }
		LocalDateTime d(String name) { return (LocalDateTime) get(name); }
		void set(String name, Object value) { v[index(name)] = value; }

		/** The @BDate..@EDate window (both days included, either may be null) on the given column. */
		String dateWindow(String column, List<Object> args) {
			String sql = "";
			if (d("@BDate") != null) {
				sql += " and " + column + " >= ?";
				args.add(d("@BDate"));
			}
			if (d("@EDate") != null) {
				sql += " and " + column + " < ?";
				args.add(d("@EDate").toLocalDate().plusDays(1).atStartOfDay());
			}
			return sql;
		}

		/** A parameter that must not be null. */
		Object req(String name) throws ProcError {
			final Object value = get(name);
			if (value == null)
				throw new ProcError(50000, proc.name + ": parameter " + name + " must not be null.");
			return value;
		}

		PreparedStatement prepare(String sql, Object... args) throws SQLException {
			final PreparedStatement st = db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			for (int i = 0; i < args.length; i++)
				st.setObject(i + 1, args[i] instanceof LocalDateTime ? Timestamp.valueOf((LocalDateTime) args[i]) : args[i]);
			return st;
		}

		void select(String sql, Object... args) throws SQLException {
			try (PreparedStatement st = prepare(sql, args); ResultSet rs = st.executeQuery()) {
				out.resultSet(rs);
			}
		}

		Object scalar(String sql, Object... args) throws SQLException {
			try (PreparedStatement st = prepare(sql, args); ResultSet rs = st.executeQuery()) {
				return rs.next() ? rs.getObject(1) : null;
			}
		}

		int update(String sql, Object... args) throws SQLException {
			try (PreparedStatement st = prepare(sql, args)) {
				return st.executeUpdate();
			}
		}

		int insert(String sql, Object... args) throws SQLException {
			try (PreparedStatement st = prepare(sql, args)) {
				st.executeUpdate();
				try (ResultSet keys = st.getGeneratedKeys()) {
					keys.next();
					return keys.getInt(1);
				}
			}
		}

		/** Checks that the calling device (@SerialNo) is registered and active; returns its code. */
		int device() throws SQLException, ProcError {
			final Object code = scalar("select MobDeviceCode from MobDevices where SerialNo = ? and IsActive", s("@SerialNo"));
			if (code == null)
				throw new ProcError(50001, "Mobile device '" + s("@SerialNo") + "' is not registered on the sync server.");
			return ((Number) code).intValue();
		}

		/** Checks that the named parameter is an employee's ID; returns it. */
		int emp(String name) throws SQLException, ProcError {
			final int id = (Integer) req(name);
			if (scalar("select EmpID from Emps where EmpID = ?", id) == null)
				throw new ProcError(50002, "Employee " + id + " (" + name + ") does not exist.");
			return id;
		}

		/** The document keys given as one int or as packed arrays of big-endian 4-byte ints. */
		List<int[]> keys(String idsName, String nodesName) throws ProcError {
			final Object ids = req(idsName), nodes = req(nodesName);
			final List<int[]> keys = new ArrayList<>();
			if (ids instanceof Integer && nodes instanceof Integer) {
				keys.add(new int[] { (Integer) ids, (Integer) nodes });
				return keys;
			}
			if (!(ids instanceof byte[]) || !(nodes instanceof byte[]) || ((byte[]) ids).length != ((byte[]) nodes).length || ((byte[]) ids).length % 4 != 0)
				throw new ProcError(50003, proc.name + ": " + idsName + " and " + nodesName + " must be arrays of 4-byte keys of the same length.");
			for (int i = 0; i < ((byte[]) ids).length; i += 4)
				keys.add(new int[] { unpack((byte[]) ids, i), unpack((byte[]) nodes, i) });
			return keys;
		}
	}

	private static int unpack(byte[] b, int at) {
		return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | (b[at + 3] & 0xFF);
	}

	private static LocalDateTime now() {
		return LocalDateTime.now().withNano(0);
	}

	private static final String REF = "@SerialNo s, @ManagerID i = null";
	private static final String DOCS = "@SerialNo s, @ManagerID i, @UnsyncOnly i = 1, @BDate d = null, @EDate d = null, @TopDocCount i = null";

	/** A reference table for any device: the query takes no parameters. */
	private void ref(String name, String sql) {
		def(name, REF, c -> {
			c.device();
			c.select(sql);
		});
	}

	/** A reference table of one manager: the query takes @ManagerID. */
	private void managerRef(String name, String sql) {
		def(name, REF, c -> {
			c.device();
			c.select(sql, c.emp("@ManagerID"));
		});
	}

	/** Documents of @ManagerID: unsynced only or all not deleted, in the date window, the newest @TopDocCount. */
	private void docs(String name, String columns, String table) {
		def(name, DOCS, c -> {
			c.device();
			final List<Object> args = new ArrayList<>();
			args.add(c.emp("@ManagerID"));
			args.add(SYNCED);
			args.add(c.req("@UnsyncOnly"));
			String sql = "select " + columns + " from " + table + " e where e.ManagerID = ? and (e.SyncStatus <> ? or (? = 0 and not e.IsDeleted))"
					+ c.dateWindow("e.DocDate", args);
			sql += " order by e.DocDate desc, e.IntDocID desc";
			if (c.i("@TopDocCount") != null) {
				sql += " limit ?";
				args.add(c.i("@TopDocCount"));
			}
			c.select(sql, args.toArray());
		});
	}

	/** Marks the listed documents of @EmpID synced, unless their state changed after @StateChangeDate. */
	private void reset(String name, String keys, String table) {
		def(name, "@SerialNo s, @EmpID i, " + keys + ", @StateChangeDate d", c -> {
			c.device();
			final int emp = c.emp("@EmpID");
			final String[] k = keys.replaceAll(" [a-z]", "").split(", ");
			// the client's datetime keeps 1/300 s: allow for its rounding
			final LocalDateTime seen = ((LocalDateTime) c.req("@StateChangeDate")).plusNanos(4_000_000);
			int count = 0;
			for (int[] key : c.keys(k[0], k[1]))
				count += c.update("update " + table + " set SyncStatus = ? where ManagerID = ? and IntDocID = ? and DocAccNodeID = ? and SyncStatus <> ? and StateChangeDate <= ?",
						SYNCED, emp, key[0], key[1], SYNCED, seen);
			c.out.rowCount(count);
		});
	}

	SyncProcedures() {
		def("mtc_CheckDeviceParams_Remote", REF, c -> {
			c.device();
			if (c.i("@ManagerID") != null && !Integer.valueOf(1).equals(c.scalar("select CanLogIn from Emps where EmpID = ?", c.emp("@ManagerID"))))
				throw new ProcError(50004, "Employee " + c.i("@ManagerID") + " may not log in.");
		});
		def("mtc_upd_EmpPINCode_Remote", "@SerialNo s, @EmpID i, @PINCode s", c -> {
			c.device();
			c.out.rowCount(c.update("update Emps set PINCode = ? where EmpID = ?", c.get("@PINCode"), c.emp("@EmpID")));
		});

		ref("mtc_get_refEmps_Remote", "select EmpID as \"_id\", EmpCode, EmpName, CanLogIn, PINCode, CanUseAllWares, CanUseAllPartnerUnits, CanChangeDocConds from Emps order by EmpID");
		ref("mtc_get_refWareCats_Remote", "select WareCatID as \"_id\", WareCatCode, WareCatName from WareCats order by WareCatID");
		ref("mtc_get_refWareGrs_Remote", "select WareGrID as \"_id\", WareGrCode, WareGrName from WareGrs order by WareGrID");
		ref("mtc_get_refWares_Remote", "select WareID as \"_id\", WareCode, WareName, WareShortName, UnitName, PackTypeID, SecondaryUnitName, SecondaryPackTypeID, SecondaryUnitRatio, FracQtyAllowed, WareCatID, WareGrID from Wares order by WareID");
		managerRef("mtc_get_refEmpWares_Remote", "select ID as \"_id\", EmpID, WareID from EmpWares where EmpID = ? order by ID");
		ref("mtc_get_refPriceLists_Remote", "select ID as \"_id\", PriceListID, AccNodeID, PriceListName from PriceLists order by ID");
		ref("mtc_get_refWarePrices_Remote", "select ID as \"_id\", WareID, PriceListID, AccNodeID, SalePrice from WarePrices order by ID");
		ref("mtc_get_movWareRems_Remote", "select ID as \"_id\", WareID, BestBefore, Qty from WareRems where Qty <> 0 order by ID");
		ref("mtc_get_refPartners_Remote", "select PartnerID as \"_id\", PartnerCode, PartnerName, EdrpouCode, ContactName1, ContactPhone1, ContactName2, ContactPhone2 from Partners order by PartnerID");
		ref("mtc_get_refPartnerUnits_Remote", "select ID as \"_id\", PartnerID, PartnerUnitID, PartnerUnitCode, PartnerUnitName, PartnerUnitAddress, ContactName1, ContactPhone1, ContactName2, ContactPhone2 from PartnerUnits order by ID");
		managerRef("mtc_get_refPartnerUnitManagers_Remote", "select ID as \"_id\", PartnerID, PartnerUnitID, ManagerID, SupervisorID from PartnerUnitManagers where ManagerID = ? order by ID");
		ref("mtc_get_refPartnerSchedules_Remote", "select ID as \"_id\", ScheduleID, AccNodeID, ScheduleName from Schedules order by ID");
		ref("mtc_get_refLegalEntities_Remote", "select LegalEntityID as \"_id\", LegalEntityName from LegalEntities order by LegalEntityID");
		ref("mtc_get_refReckTypes_Remote", "select ReckTypeID as \"_id\", ReckTypeName from ReckTypes order by ReckTypeID");
		ref("mtc_get_refPartnerConds_Remote", "select PartnerID, PartnerUnitID, ContractIntDocID, ContractDocAccNodeID, ContractFullDocNo, ContractOrigDocNo, ContractDocDate, LegalEntityID, ReckTypeID, PriceListID, PLAccNodeID, PayDelay, Note from PartnerConds order by PartnerID, PartnerUnitID");
		def("mtc_get_refGlobalParams_Remote", REF, c -> {
			c.select("select 1 as \"_id\", cast(? as int) as MobDeviceCode, DefaultOrgID, DefaultPriceListID, DefaultPLAccNodeID, DefaultLegalEntityID, DefaultReckTypID, DefaultPayDelay, MaxPayDelay from GlobalParams", c.device());
		});
		def("mtc_get_refEmpClientVisits_Remote", REF + ", @BDate d = null, @EDate d = null", c -> {
			c.device();
			final List<Object> args = new ArrayList<>();
			args.add(c.emp("@ManagerID"));
			String sql = "select EmpID, ScheduleID, AccNodeID, VisitDate, PosID, PartnerID, PartnerUnitID from EmpClientVisits where EmpID = ?"
					+ c.dateWindow("VisitDate", args);
			c.select(sql + " order by VisitDate, PosID", args.toArray());
		});

		def("mtc_ins_DraftOrder_Remote", "@SerialNo s, @ImportCallID s, @OrgID i, @OrderDate d, @ExecDate d, @LegalEntityID i, @PartnerID i, @PartnerUnitID i, @ReckTypeID i, "
				+ "@ManagerID i, @SupervisorID i, @PayDelay f, @Note s, @OrigOrderNo s, @ContractDocRecID i, @ContractDocAccNodeID i, @DraftID i out", c -> {
			c.device();
			c.emp("@ManagerID");
			if (c.scalar("select ID from PartnerUnits where PartnerID = ? and PartnerUnitID = ?", c.req("@PartnerID"), c.req("@PartnerUnitID")) == null)
				throw new ProcError(50005, "Client " + c.i("@PartnerID") + " has no unit " + c.i("@PartnerUnitID") + ".");
			final Double payDelay = (Double) c.get("@PayDelay");
			c.set("@DraftID", c.insert("insert into DraftOrders (SerialNo, ImportCallID, OrgID, OrderDate, ExecDate, LegalEntityID, PartnerID, PartnerUnitID, ReckTypeID, ManagerID, SupervisorID, "
					+ "PayDelay, Note, OrigOrderNo, ContractDocRecID, ContractDocAccNodeID) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					c.get("@SerialNo"), c.req("@ImportCallID"), c.get("@OrgID"), c.req("@OrderDate"), c.get("@ExecDate"), c.get("@LegalEntityID"), c.get("@PartnerID"), c.get("@PartnerUnitID"),
					c.get("@ReckTypeID"), c.get("@ManagerID"), c.get("@SupervisorID"), payDelay == null ? null : (int) Math.round(payDelay), c.get("@Note"), c.get("@OrigOrderNo"),
					c.get("@ContractDocRecID"), c.get("@ContractDocAccNodeID")));
		});
		def("mtc_ins_DraftOrderWares_Remote", "@SerialNo s, @EmpID i, @ImportCallID s, @DraftID i, @PosID i, @WareID i, @Qty f, @Price_wt f, @Sum_wt f, @PriceListID i, @PLAccNodeID i, @DraftPosID i out", c -> {
			c.device();
			draft(c);
			if (c.scalar("select WareID from Wares where WareID = ?", c.req("@WareID")) == null)
				throw new ProcError(50006, "Ware " + c.i("@WareID") + " does not exist.");
			c.set("@DraftPosID", c.insert("insert into DraftOrderWares (DraftID, PosID, WareID, Qty, Price_wt, Sum_wt, PriceListID, PLAccNodeID) values (?, ?, ?, ?, ?, ?, ?, ?)",
					c.get("@DraftID"), c.req("@PosID"), c.get("@WareID"), c.req("@Qty"), c.get("@Price_wt"), c.get("@Sum_wt"), c.get("@PriceListID"), c.get("@PLAccNodeID")));
		});
		def("mtc_exe_Import_docExp_Remote", "@SerialNo s, @EmpID i, @ImportCallID s, @DraftID i, @IntDocID i out, @DocAccNodeID i out, @FullDocNo s out, @DocDate d out", c -> {
			c.device();
			final int draftId = draft(c);
			final int node = ((Number) c.scalar("select AccNodeID from GlobalParams")).intValue();
			final LocalDateTime now = now();
			final int docId = c.insert("insert into DocExp (DocAccNodeID, DocDate, OrigOrderNo, OrgID, LegalEntityID, ManagerID, SupervisorID, PartnerID, PartnerUnitID, OrderDate, ExecDate, "
					+ "ReckTypeID, PriceListID, PLAccNodeID, PayDelay, ContractDocRecID, ContractDocAccNodeID, ContractFullDocNo, ContractDocDate, Note, IsCompleted, SyncStatus, StateChangeDate) "
					+ "select ?, ?, d.OrigOrderNo, d.OrgID, d.LegalEntityID, d.ManagerID, d.SupervisorID, d.PartnerID, d.PartnerUnitID, d.OrderDate, d.ExecDate, d.ReckTypeID, "
					+ "(select w.PriceListID from DraftOrderWares w where w.DraftID = d.DraftID order by w.PosID limit 1), "
					+ "(select w.PLAccNodeID from DraftOrderWares w where w.DraftID = d.DraftID order by w.PosID limit 1), d.PayDelay, d.ContractDocRecID, d.ContractDocAccNodeID, "
					+ "k.ContractFullDocNo, k.ContractDocDate, d.Note, false, ?, ? from DraftOrders d "
					+ "left join PartnerConds k on k.ContractIntDocID = d.ContractDocRecID and k.ContractDocAccNodeID = d.ContractDocAccNodeID and k.PartnerID = d.PartnerID and k.PartnerUnitID = d.PartnerUnitID "
					+ "where d.DraftID = ?", node, now, NEW, now, draftId);
			final String docNo = String.format("EXP-%06d", docId);
			c.update("update DocExp set FullDocNo = ? where IntDocID = ?", docNo, docId);
			c.update("insert into DocExpWares (IntDocID, DocAccNodeID, PosID, WareID, Qty, Price_wt, Sum_wt) select ?, ?, PosID, WareID, Qty, Price_wt, Sum_wt from DraftOrderWares where DraftID = ?",
					docId, node, draftId);
			c.update("delete from DraftOrderWares where DraftID = ?", draftId);
			c.update("delete from DraftOrders where DraftID = ?", draftId);
			c.set("@IntDocID", docId);
			c.set("@DocAccNodeID", node);
			c.set("@FullDocNo", docNo);
			c.set("@DocDate", now);
		});
		def("mtc_exe_Import_docCashRec_Remote", "@SerialNo s, @ManagerID i, @LegalEntityID i, @DocDate d, @PartnerID i, @ReckTypeID i, @Sum_wt f, @OrderDocRecID i, @OrderDocAccNodeID i", c -> {
			c.device();
			final int manager = c.emp("@ManagerID");
			final Object unit = c.scalar("select PartnerUnitID from DocExp where IntDocID = ? and DocAccNodeID = ? and ManagerID = ? and not IsDeleted",
					c.req("@OrderDocRecID"), c.req("@OrderDocAccNodeID"), manager);
			if (unit == null)
				throw new ProcError(50007, "Order " + c.i("@OrderDocRecID") + "/" + c.i("@OrderDocAccNodeID") + " of manager " + manager + " does not exist.");
			final LocalDateTime now = now();
			final int node = ((Number) c.scalar("select AccNodeID from GlobalParams")).intValue();
			// synced: the device keeps its own copy (no keys come back), so only a full download
			// (or a change by the office) brings the server's document to it
			final int docId = c.insert("insert into DocCashRec (DocAccNodeID, DocDate, ManagerID, PartnerID, PartnerUnitID, ReckTypeID, LegalEntityID, OrderDocRecID, OrderDocAccNodeID, Sum_wt, SyncStatus, StateChangeDate) "
					+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", node, c.req("@DocDate"), manager, c.get("@PartnerID"), unit, c.get("@ReckTypeID"), c.get("@LegalEntityID"),
					c.get("@OrderDocRecID"), c.get("@OrderDocAccNodeID"), c.req("@Sum_wt"), SYNCED, now);
			c.update("update DocCashRec set FullDocNo = ? where IntDocID = ?", String.format("CR-%06d", docId), docId);
			// the order's paid sum changed: the phone gets it with the order
			c.update("update DocExp set SyncStatus = ?, StateChangeDate = ? where IntDocID = ? and DocAccNodeID = ? and SyncStatus = ?",
					CHANGED, now, c.get("@OrderDocRecID"), c.get("@OrderDocAccNodeID"), SYNCED);
			c.out.rowCount(1);
		});

		docs("mtc_get_docExp_Remote", "e.OrigOrderNo, e.OrgID, e.LegalEntityID, e.ManagerID, e.SupervisorID, e.PartnerID, e.PartnerUnitID, e.OrderDate, e.ExecDate, e.ReckTypeID, "
				+ "e.PriceListID, e.PLAccNodeID, e.PayDelay, e.SyncStatus, e.StateChangeDate, e.IntDocID, e.DocAccNodeID, e.FullDocNo, e.DocDate, e.ContractDocRecID, e.ContractDocAccNodeID, "
				+ "e.ContractFullDocNo, e.ContractDocDate, e.Note, "
				+ "(select coalesce(sum(w.Sum_wt), 0) from DocExpWares w where w.IntDocID = e.IntDocID and w.DocAccNodeID = e.DocAccNodeID) as TSum_wt, "
				+ "(select sum(r.Sum_wt) from DocCashRec r where r.OrderDocRecID = e.IntDocID and r.OrderDocAccNodeID = e.DocAccNodeID and not r.IsDeleted) as TPaySum_wt, "
				+ "e.IsCompleted, (select cast(count(*) as int) from DocExpWares w where w.IntDocID = e.IntDocID and w.DocAccNodeID = e.DocAccNodeID) as DocRowCount", "DocExp");
		def("mtc_get_docExpWares_Ex_Remote", "@SerialNo s, @EmpID i, @IntDocIDs b, @DocAccNodeIDs b", c -> {
			c.device();
			final List<Object> args = new ArrayList<>();
			args.add(c.emp("@EmpID"));
			final StringBuilder in = new StringBuilder();
			for (int[] key : c.keys("@IntDocIDs", "@DocAccNodeIDs")) {
				in.append(in.length() == 0 ? "(?, ?)" : ", (?, ?)");
				args.add(key[0]);
				args.add(key[1]);
			}
			c.select("select w.IntDocID, w.DocAccNodeID, w.PosID, w.WareID, w.Qty, w.Price_wt, w.Sum_wt from DocExpWares w "
					+ "join DocExp e on e.IntDocID = w.IntDocID and e.DocAccNodeID = w.DocAccNodeID where e.ManagerID = ? and "
					+ (in.length() == 0 ? "1 = 0" : "(w.IntDocID, w.DocAccNodeID) in (" + in + ")") + " order by w.IntDocID, w.DocAccNodeID, w.PosID", args.toArray());
		});
		docs("mtc_get_docCashRec_Remote", "e.FullDocNo, e.DocDate, e.IntDocID, e.DocAccNodeID, e.PartnerID, e.PartnerUnitID, e.ReckTypeID, e.LegalEntityID, e.Sum_wt, e.SyncStatus, e.StateChangeDate", "DocCashRec");
		docs("mtc_get_docCashExp_Remote", "e.FullDocNo, e.DocDate, e.IntDocID, e.DocAccNodeID, e.LegalEntityID, e.PayPurpose, e.Sum_wt, e.SyncStatus, e.StateChangeDate", "DocCashExp");
		reset("mtc_ResetStatusDocExp_Remote", "@IntDocID k, @DocAccNodeID k", "DocExp");
		reset("mtc_ResetStatusDocExp_Ex_Remote", "@IntDocIDs b, @DocAccNodeIDs b", "DocExp");
		reset("mtc_ResetStatusDocCashRec_Ex_Remote", "@IntDocIDs b, @DocAccNodeIDs b", "DocCashRec");
		reset("mtc_ResetStatusDocCashExp_Ex_Remote", "@IntDocIDs b, @DocAccNodeIDs b", "DocCashExp");
	}

	/** Checks the draft order @DraftID of this device, @EmpID and @ImportCallID; returns its ID. */
	private static int draft(Call c) throws SQLException, ProcError {
		final int id = (Integer) c.req("@DraftID");
		if (c.scalar("select DraftID from DraftOrders where DraftID = ? and SerialNo = ? and ManagerID = ? and ImportCallID = ?", id, c.get("@SerialNo"), c.req("@EmpID"), c.req("@ImportCallID")) == null)
			throw new ProcError(50008, "Draft order " + id + " of this device, employee and import call does not exist.");
		return id;
	}
}
