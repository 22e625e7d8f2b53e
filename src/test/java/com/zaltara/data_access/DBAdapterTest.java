package com.zaltara.data_access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

    /** What the upgrade step from each stored version adds, as "table" or "table.column". */
    private static final String[][] ADDED_BY_STEP_FROM = {
            {},
            {"usuario.tipoDocumento", "usuario.documento", "usuario.email", "usuario.telefono",
                    "usuario.id_sector", "usuario.id_ubicacion", "usuario.id_grupoFuncional",
                    "solicitud_reparacion.id_usuario", "solicitud_reparacion.rating_conformidad",
                    "solicitud_reparacion.fecha_planificada", "configuracionEtiqueta"},
            {"solicitud_reparacion.observacion_autorizacion"},
            {"layout", "usuario.id_layout", "equipo.id_layout", "solicitud_reparacion.id_layout",
                    "configuracionEtiqueta.layout"},
            {"Adjunto.id", "solicitud_reparacion.managerId"},
            {"solicitud_reparacion.guid"},
    };

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Without this reset, getInstance would hand back a helper kept from an earlier test.
        ReflectionHelpers.setStaticField(DBAdapter.DatabaseHelper.class, "sInstance", null);
    }

    private SQLiteDatabase database() {
        // Goes through the helper singleton rather than the adapter, so tests can inspect the
        // database the adapter opened.
        return DBAdapter.DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    private static Map<String, Set<String>> schema(SQLiteDatabase db) {
        Map<String, Set<String>> tables = new TreeMap<>();
        // Filters out android_metadata and SQLite's own tables such as sqlite_sequence, which the
        // adapter does not create.
        try (Cursor t = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT LIKE 'android%' AND name NOT LIKE 'sqlite%'", null)) {
            while (t.moveToNext()) {
                Set<String> columns = new TreeSet<>();
                // Column 1 of each table_info row is the column name.
                try (Cursor c = db.rawQuery("PRAGMA table_info(" + t.getString(0) + ")", null)) {
                    while (c.moveToNext()) columns.add(c.getString(1));
                }
                // Sorted maps and sets make failure messages list names in a stable order.
                tables.put(t.getString(0), columns);
            }
        }
        return tables;
    }

    /** Puts one row, every column 1, in each table. */
    private static void fillTables(SQLiteDatabase db) {
        for (Map.Entry<String, Set<String>> table : schema(db).entrySet()) {
            ContentValues row = new ContentValues();
            for (String column : table.getValue()) row.put(column, 1);
            // insertOrThrow makes a row rejected by a constraint fail the test instead of being
            // skipped silently.
            db.insertOrThrow(table.getKey(), null, row);
        }
    }

    private static long rows(SQLiteDatabase db, String table) {
        try (Cursor c = db.rawQuery("SELECT count(*) FROM " + table, null)) {
            // count(*) always yields exactly one row, so no emptiness check is needed.
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void firstOpenCreatesTheSchemaWithWriteAheadLogging() {
        new DBAdapter(context).open();
        SQLiteDatabase db = database();

        Map<String, Set<String>> tables = schema(db);
        assertEquals(Set.of("Adjunto", "configuracionEtiqueta", "configuracionSistema", "equipo",
                "layout", "parametro", "permiso", "personal", "solicitud_reparacion", "usuario",
                "work_request_solution_comment", "work_request_state"), tables.keySet());
        // Totals the columns of all twelve tables, so an added or lost column fails the test
        // without each one being listed.
        assertEquals(112, tables.values().stream().mapToInt(Set::size).sum());
        assertEquals(DBAdapter.DATABASE_VERSION, db.getVersion());
        try (Cursor c = db.rawQuery("PRAGMA journal_mode", null)) {
            c.moveToFirst();
            assertEquals("wal", c.getString(0));
        }
    }

    @Test
    public void openUpgradesEveryOlderVersionKeepingItsRows() {
        for (int version = 1; version < DBAdapter.DATABASE_VERSION; version++) {
            DBAdapter.DatabaseHelper.getInstance(context).close();
            // Deleting the file after closing the helper makes every pass start from a fresh
            // create.
            context.deleteDatabase(DBAdapter.DATABASE_NAME);
            DBAdapter adapter = new DBAdapter(context).open();
            SQLiteDatabase db = database();
            Map<String, Set<String>> fresh = schema(db);
            fillTables(db);
            // Steps are undone newest first. From version 1, step 3 drops
            // configuracionEtiqueta.layout before step 1 drops the configuracionEtiqueta table; in
            // the other order the column drop would hit a missing table. Index 0 is never reached,
            // since version starts at 1.
            for (int step = ADDED_BY_STEP_FROM.length - 1; step >= version; step--) {
                for (String added : ADDED_BY_STEP_FROM[step]) {
                    String[] part = added.split("\\.");
                    db.execSQL(part.length == 1 ? "DROP TABLE " + added
                            : "ALTER TABLE " + part[0] + " DROP COLUMN " + part[1]);
                }
            }
            // The lowered version makes the next open treat the file as old and run the upgrade
            // from this version.
            db.setVersion(version);
            adapter.close();

            new DBAdapter(context).open();
            db = database();
            // Upgrading must rebuild exactly the freshly created schema.
            assertEquals("from version " + version, fresh, schema(db));
            assertEquals(DBAdapter.DATABASE_VERSION, db.getVersion());
            // A count of 1 shows the upgrade kept the row put in before downgrading, rather than
            // recreating the table.
            assertEquals(1, rows(db, "solicitud_reparacion"));
            assertEquals(1, rows(db, "usuario"));
        }
    }

    @Test
    public void cleanTablesEmptiesEveryTableAndKeepsTheSchema() throws Exception {
        DBAdapter adapter = new DBAdapter(context).open();
        SQLiteDatabase db = database();
        fillTables(db);
        Map<String, Set<String>> before = schema(db);

        adapter.cleanTables();

        assertEquals(before, schema(db));
        // The table name is the failure message, naming the table that still holds rows.
        for (String table : before.keySet()) assertEquals(table, 0, rows(db, table));
        assertEquals(DBAdapter.DATABASE_VERSION, db.getVersion());
    }

    private static void assertCleanTablesFails(DBAdapter adapter) {
        try {
            adapter.cleanTables();
            // fail throws an AssertionError, which is an Error and not an Exception, so it escapes
            // the catch below.
            fail();
        } catch (Exception e) {
            // The prefix shows the failure came from cleanTables' own error message.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Error en CleanTables"));
        }
    }

    @Test
    public void cleanTablesBeforeOpenFails() {
        // The adapter is never opened, so there is no database to clean.
        assertCleanTablesFails(new DBAdapter(context));
    }

    @Test
    public void closeClosesTheSharedHelpersDatabase() {
        DBAdapter adapter = new DBAdapter(context).open();
        // A second adapter is built but not opened; the first adapter's close must still shut the
        // shared database, so cleanTables then fails.
        new DBAdapter(context);
        adapter.close();
        assertCleanTablesFails(adapter);
    }
}
