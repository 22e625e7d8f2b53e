/*
 * Defines the local SQLite schema for the tables usuario, parametro, equipo, personal,
 * solicitud_reparacion, Adjunto, permiso, configuracionSistema, work_request_state,
 * work_request_solution_comment, configuracionEtiqueta and layout, and hands callers one shared
 * connection to it. A DBAdapter takes the process-wide DatabaseHelper singleton, open() stores its
 * writable database in db, and cleanTables() deletes through that handle, so open() must be called
 * first. The helper builds every table on a fresh install, migrates older files in onUpgrade based
 * on the stored version, and enables write-ahead logging each time the database opens.
 */
package com.zaltara.data_access;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

public class DBAdapter {

    //nombre de DB
    public static final String DATABASE_NAME = "ConsuManRequestDB";

    /**
     * id is declared INTEGER PRIMARY KEY, so it aliases the SQLite rowid; the four parametroN
     * columns are optional text.
     */
    private static final String CREATE_TABLE_PARAMETRO = "CREATE TABLE IF NOT EXISTS parametro" +
            "(id INTEGER PRIMARY KEY," +
            "tipo TEXT NOT NULL," +
            "descripcion TEXT NOT NULL," +
            "parametro1 TEXT NULL," +
            "parametro2 TEXT NULL," +
            "parametro3 TEXT NULL,"+
            "parametro4 TEXT NULL"+
            ");";

    /**
     * This column list and its NOT NULL rules only apply on fresh installs; on upgraded files,
     * later columns are appended by onUpgrade as nullable.
     */
    private static final String CREATE_TABLE_USUARIO = "CREATE TABLE IF NOT EXISTS usuario" +
            "(id INTEGER PRIMARY KEY," +
            "user_name TEXT NOT NULL," +
            "password TEXT NOT NULL," +
            "id_personal INTEGER NOT NULL," +
            "nombres_personal TEXT NOT NULL," +
            "apellidos_personal TEXT NOT NULL," +
            "documento TEXT NULL," +
            "email TEXT NULL," +
            "telefono TEXT NULL," +
            "tipoDocumento TEXT NULL," +
            "id_grupo INTEGER NOT NULL," +
            "id_planta INTEGER NULL," +
            "id_sector INTEGER NULL," +
            "id_ubicacion INTEGER NULL," +
            "id_grupoFuncional INTEGER NULL,"+
            "puedeAutorizar INTEGER NULL,"+
            "puedeAutorizarComprobante INTEGER NULL,"+
            "puedeGenerarOT INTEGER NULL,"+
            "empresa TEXT NULL,"+
            "id_layout UNIQUEIDENTIFIER NULL,"+
            "esAdministrador INTEGER NOT NULL );";


    /**
     * Every location id and its description are required, while latitud and longitud are nullable
     * numbers; id_layout is the one column onUpgrade adds to an existing equipo table.
     */
    private static final String CREATE_TABLE_EQUIPO="CREATE TABLE IF NOT EXISTS equipo"+
            "(id INTEGER PRIMARY KEY," +
            "id_tipo_equipo INTEGER NULL," +
            "clave TEXT NOT NULL," +
            "descripcion TEXT NOT NULL," +
            "id_planta INTEGER NOT NULL,"+
            "descripcion_planta TEXT NOT NULL,"+
            "id_sector INTEGER NOT NULL,"+
            "descripcion_sector TEXT NOT NULL,"+
            "id_ubicacion INTEGER NOT NULL,"+
            "descripcion_ubicacion TEXT NOT NULL,"+
            "descripcion_grupo_funcional TEXT NOT NULL,"+
            "id_grupo_funcional INTEGER NOT NULL,"+
            "id_estado INTEGER NULL,"+
            "descripcion_estado TEXT NULL,"+
            "latitud NUMERIC NULL, "+
            "id_layout UNIQUEIDENTIFIER NULL,"+
            "longitud NUMERIC NULL);";

    private static final String CREATE_TABLE_PERSONAL= "CREATE TABLE IF NOT EXISTS personal"+
            "(id INTEGER PRIMARY KEY," +
            "id_tipo INTEGER NULL," +
            "clave TEXT NOT NULL," +
            "descripcion TEXT NOT NULL);";

    /**
     * When onUpgrade adds id_usuario to an existing table it gives it DEFAULT 0, because SQLite
     * refuses to add a NOT NULL column without a default to a table that may already hold rows.
     */
    private static final String CREATE_TABLE_SOLICITUD= "CREATE TABLE IF NOT EXISTS solicitud_reparacion "+
            "(id INTEGER PRIMARY KEY," +
            "id_planta INTEGER NULL," +
            "fecha_alta TEXT NOT NULL," +
            "fecha_baja TEXT NULL," +
            "numero INTEGER NOT NULL," +
            "id_solicitante INTEGER NOT NULL," +
            "id_usuario INTEGER NOT NULL," +
            "fecha_generacion TEXT NOT NULL," +
            "fecha_planificada TEXT NULL," +
            "fecha_requerida TEXT NOT NULL," +
            "id_equipo INTEGER NOT NULL," +
            "sync_state INTEGER NULL," +
            "idOT INTEGER NULL," +
            "id_nivel_urgencia INTEGER NULL,"+
            "observacion TEXT NULL," +
            "conforme INTEGER NULL,"+
            "esta_conforme INTEGER NULL,"+
            "rating_conformidad FLOAT NULL,"+
            "ot_cerrada INTEGER NULL,"+
            "observaciones_conformidad TEXT NULL,"+
            "id_layout UNIQUEIDENTIFIER NULL,"+
            "managerId INTEGER NULL,"+
            "observacion_autorizacion TEXT NULL,"+
            "guid UNIQUEIDENTIFIER NULL ); ";

    /**
     * Declares no primary key, so identical rows are accepted; id is NOT NULL here, but onUpgrade
     * adds it as a plain INTEGER, so on upgraded files it may hold nulls.
     */
    private static final String CREATE_TABLE_ADJUNTOS= "CREATE TABLE IF NOT EXISTS Adjunto" +
            "(id_entidad INTEGER," +
            "id INTEGER NOT NULL,"+
            "tipo_entidad INTEGER NOT NULL," +
            "tipo_adjunto INTEGER NOT NULL," +
            "descripcion TEXT NOT NULL," +
            "tamanio TEXT NOT NULL," +
            "path TEXT NOT NULL," +
            "filename TEXT NOT NULL," +
            "filesize INTEGER NOT NULL," +
            "sync_state INTEGER NULL" +
            ");";

    /**
     * idOpcionMenu is the key, so each menu option has at most one row; the four flags are stored
     * as integers.
     */
    private static final String CREATE_TABLE_PERMISO= " CREATE TABLE IF NOT EXISTS permiso" +
            "(idOpcionMenu INTEGER PRIMARY KEY," +
            "consultar INTEGER NOT NULL," +
            "modificar INTEGER NOT NULL," +
            "insertar INTEGER NOT NULL," +
            "eliminar INTEGER NOT NULL );";

    private static final String CREATE_TABLE_CONFIGURACIONSISTEMA=" CREATE TABLE IF NOT EXISTS configuracionSistema" +
            "(id INTEGER PRIMARY KEY," +
            "enabled INTEGER NOT NULL," +
            "valor TEXT NULL );";

    /**
     * No key is declared, so one work_request_id can have any number of state rows.
     */
    private static final String CREATE_TABLE_WORK_REQUEST_STATE=" CREATE TABLE IF NOT EXISTS work_request_state" +
            "(work_request_id INTEGER NOT NULL," +
            "date TEXT NOT NULL," +
            "state TEXT NOT NULL," +
            "state_id INTEGER NOT NULL," +
            "id INTEGER NOT NULL," +
            "user TEXT NOT NULL);";

    private static final String CREATE_TABLE_WORK_REQUEST_SOLUTION_COMMENT=" CREATE TABLE IF NOT EXISTS work_request_solution_comment" +
            "(work_request_id INTEGER NOT NULL," +
            "comment TEXT NOT NULL);";

    /**
     * Every column is nullable and there is no key, so the table holds whatever rows are inserted,
     * including none.
     */
    private static final String CREATE_TABLE_CONFIGURACION_ETIQUETA=" CREATE TABLE IF NOT EXISTS configuracionEtiqueta" +
            "(equipo TEXT NULL," +
            "equipos TEXT NULL," +
            "planta TEXT NULL," +
            "sector TEXT NULL," +
            "ubicacion TEXT NULL," +
            "grupoFuncional TEXT NULL,"+
            "layout TEXT NULL);";

    /**
     * id must be present but carries no uniqueness constraint; parent is stored as text.
     */
    private static final String CREATE_TABLE_LAYOUT=" CREATE TABLE IF NOT EXISTS layout" +
            "(id UNIQUEIDENTIFIER NOT NULL, " +
            "descripcion TEXT NULL," +
            "parent TEXT NULL," +
            "nivel INTEGER NULL," +
            "secuencia INTEGER NULL," +
            "path TEXT NULL);";

    //db version
    public static final int DATABASE_VERSION = 6;
    /**
     * The one helper shared by all adapters, so close() on any adapter closes the shared database.
     */
    private static DatabaseHelper DBHelper;
    /**
     * Kept only to pass to getInstance; the singleton itself keeps the application context
     * instead.
     */
    private final Context context;
    /**
     * Stays null until open() runs; cleanTables() dereferences it directly.
     */
    private SQLiteDatabase db;

    /**
     * Creating an adapter opens nothing; it only re-reads the singleton into the static DBHelper,
     * which stays the same object across adapters.
     */
    public DBAdapter(Context context) {
        this.context = context;
        DBHelper = DatabaseHelper.getInstance(this.context);
    }

    /**
     * The first getWritableDatabase() call creates or upgrades the file through
     * onCreate/onUpgrade; returning this allows new DBAdapter(ctx).open() in one expression.
     */
    public DBAdapter open() throws SQLException {
        db = DBHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        DBHelper.close();
    }

    public static class DatabaseHelper extends SQLiteOpenHelper {

        private static DatabaseHelper sInstance;

        /**
         * Synchronized so that two threads calling this at the same time still get one instance;
         * using getApplicationContext() keeps the singleton from holding a short-lived caller
         * context such as an Activity.
         */
        public static synchronized DatabaseHelper getInstance(Context context) {
            if (sInstance == null) {
                sInstance = new DatabaseHelper(context.getApplicationContext());
            }

            return sInstance;
        }

        /**
         * SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the file to decide
         * between onCreate, onUpgrade or neither.
         */
        private DatabaseHelper(Context context) {
            super(context, DBAdapter.DATABASE_NAME, null, DBAdapter.DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // Runs only when no database file exists yet; order does not matter because no table
            // declares foreign keys.
            database.execSQL(CREATE_TABLE_USUARIO);
            database.execSQL(CREATE_TABLE_PARAMETRO);
            database.execSQL(CREATE_TABLE_EQUIPO);
            database.execSQL(CREATE_TABLE_PERSONAL);
            database.execSQL(CREATE_TABLE_SOLICITUD);
            database.execSQL(CREATE_TABLE_ADJUNTOS);
            database.execSQL(CREATE_TABLE_PERMISO);
            database.execSQL(CREATE_TABLE_CONFIGURACIONSISTEMA);
            database.execSQL(CREATE_TABLE_WORK_REQUEST_STATE);
            database.execSQL(CREATE_TABLE_WORK_REQUEST_SOLUTION_COMMENT);
            database.execSQL(CREATE_TABLE_CONFIGURACION_ETIQUETA);
            database.execSQL(CREATE_TABLE_LAYOUT);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

            // Steps depend only on oldVersion. Versions 1 to 3 break out and then run the shared
            // block below, while 4 and 5 return early. Example: from 2, observacion_autorizacion
            // is added, then the layout table, the id_layout columns,
            // configuracionEtiqueta.layout, Adjunto.id, managerId and guid. From 5, only guid is
            // added. Any other value, such as 6, changes nothing.
            switch (oldVersion){
                case 1:
                    // SQLite table names are case-insensitive, so "Usuario" here and "adjunto"
                    // below match the tables created as usuario and Adjunto.
                    database.execSQL("ALTER TABLE "+"Usuario"+" ADD "+"tipoDocumento"+" TEXT NULL");
                    database.execSQL("ALTER TABLE "+"Usuario"+" ADD "+"documento"+" TEXT NULL");
                    database.execSQL("ALTER TABLE "+"Usuario"+" ADD "+"email"+" TEXT NULL");
                    database.execSQL("ALTER TABLE "+"Usuario"+" ADD "+"telefono"+" TEXT NULL");
                    database.execSQL("ALTER TABLE "+"Usuario"+" ADD "+"id_sector"+" INTEGER NULL");
                    database.execSQL("ALTER TABLE "+"Usuario"+" ADD "+"id_ubicacion"+" INTEGER NULL");
                    database.execSQL("ALTER TABLE "+"Usuario"+" ADD "+"id_grupoFuncional"+" INTEGER NULL");

                    database.execSQL("ALTER TABLE "+"solicitud_reparacion"+" ADD "+"id_usuario"+" INTEGER NOT NULL DEFAULT 0");
                    database.execSQL("ALTER TABLE "+"solicitud_reparacion"+" ADD "+"rating_conformidad"+" FLOAT NULL");

                    database.execSQL("ALTER TABLE "+"solicitud_reparacion"+" ADD "+"fecha_planificada"+" TEXT NULL");

                    database.execSQL(CREATE_TABLE_CONFIGURACION_ETIQUETA);

                    database.execSQL("ALTER TABLE "+"solicitud_reparacion"+" ADD "+"observacion_autorizacion"+" TEXT NULL");
                    break;

                case 2:
                    database.execSQL("ALTER TABLE "+"solicitud_reparacion"+" ADD "+"observacion_autorizacion"+" TEXT NULL");
                    break;

                case 3:
                    // solo se agregan las columnas comunes de abajo
                    break;

                // Returns instead of breaking, so version 4 files skip the shared layout block
                // after the switch.
                case 4:
                    database.execSQL("ALTER TABLE "+"adjunto"+" ADD "+"id INTEGER");
                    database.execSQL("ALTER TABLE "+"solicitud_reparacion"+" ADD "+"managerId INTEGER NULL");
                    database.execSQL("ALTER TABLE "+"solicitud_reparacion"+" ADD "+"guid UNIQUEIDENTIFIER NULL");
                    return;

                case 5:
                    database.execSQL("ALTER TABLE "+"solicitud_reparacion"+" ADD "+"guid UNIQUEIDENTIFIER NULL");
                    return;

                default:
                    return;
            }

            // IF NOT EXISTS lets this run even if a layout table is already there, but each ALTER
            // TABLE ADD below fails if its column already exists.
            database.execSQL(CREATE_TABLE_LAYOUT);
            database.execSQL("ALTER TABLE "+"usuario"+" ADD "+"id_layout"+" UNIQUEIDENTIFIER NULL");
            database.execSQL("ALTER TABLE "+"equipo"+" ADD "+"id_layout"+" UNIQUEIDENTIFIER NULL");
            database.execSQL("ALTER TABLE "+"solicitud_reparacion"+" ADD "+"id_layout"+" UNIQUEIDENTIFIER NULL");
            // Case 1 created configuracionEtiqueta with layout already.
            if (oldVersion != 1) {
                database.execSQL("ALTER TABLE "+"configuracionEtiqueta"+" ADD "+"layout"+" UNIQUEIDENTIFIER NULL");
            }

            database.execSQL("ALTER TABLE "+"adjunto"+" ADD "+"id INTEGER");
            database.execSQL("ALTER TABLE "+"solicitud_reparacion"+" ADD "+"managerId INTEGER NULL");
            database.execSQL("ALTER TABLE "+"solicitud_reparacion"+" ADD "+"guid UNIQUEIDENTIFIER NULL");
        }

        @Override
        public void onOpen(SQLiteDatabase aDB){
            // The check ensures enableWriteAheadLogging() is only called on API 11 or later.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                try {
                    aDB.enableWriteAheadLogging();
                }catch (Exception e){
                    // The failure is only logged, so the database still opens, just without
                    // write-ahead logging.
                    Log.e("onOpen",e.getMessage());
                }
            }
        }
    }

    /**
     * Requires open() to have been called, since db is used directly; any failure is rethrown as a
     * plain Exception that keeps only the original message, not the cause.
     */
    public void cleanTables() throws Exception{
        try {
            // The deletes run one by one without a transaction, so if one throws, the tables
            // already cleared stay empty and the rest keep their rows.
            db.delete("usuario", "", null);
            db.delete("parametro", "", null);
            db.delete("equipo", "", null);
            db.delete("personal", "", null);
            db.delete("solicitud_reparacion", "", null);
            db.delete("Adjunto", "", null);
            db.delete("permiso", "", null);
            db.delete("configuracionSistema", "", null);
            db.delete("work_request_state","",null);
            db.delete("work_request_solution_comment","",null);
            db.delete("configuracionEtiqueta","",null);
            db.delete("layout","",null);
        }
        catch(Exception ex) {
            throw new Exception("Error en CleanTables: "+ex.getMessage());
        }
    }
}
