/*
 * Opens the SQLite database at a configurable file path and builds its schema from a list of
 * DbTable descriptions. configure must run before any instance is created, because the constructor
 * and the tableList field read the static path, version, context and tables. onCreate runs one
 * create statement per table. onUpgrade drops every table and then recreates it. query and execute
 * run raw SQL for callers.
 */
package app.db.orm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper  {
    private static String logTag = "com.acme.sqllite DBConnection";

    private static int dbVersion = 1;

    /**
     * Used as the file when configure is given a null or empty path; it sits in the root of
     * external storage.
     */
    private static String dbPath = Environment.getExternalStorageDirectory()+ File.separator+"acmeDefault.db";

    private static ArrayList<DbTable> tables = null;
    private static Context appContext = null;

    SQLiteDatabase database = null;

    /**
     * Copied from the static list when the object is built, so tables registered by a later
     * configure call are not seen by this instance.
     */
    ArrayList<DbTable>tableList = tables;

    public DatabaseHelper(){
        super(appContext, dbPath, null, dbVersion);

        Log.d(logTag, "DBConnection:DBConnection");
    }

    public static void configure(String pathDb, int version, Context context, DbTable ...dbTables){
        if(pathDb!=null && pathDb.length()>0) {
            dbPath = pathDb;
        }
        appContext = context;
        tables = new ArrayList<>();
        for(DbTable tx:dbTables)
            tables.add(tx);

        dbVersion = version;
    }


    /**
     * Closes any handle from an earlier query first; the returned cursor depends on the open
     * handle, so it stays usable only until the next query, closeDatabase or close.
     */
    public Cursor query(String cmd){
        closeDatabase();
        database = getReadableDatabase();
        final Cursor c = database.rawQuery(cmd, null);
        return c;
    }

    @Override
    public void close(){
        closeDatabase();
        super.close();
    }

    public void closeDatabase(){
        if(database!=null)
            database.close();
        database = null;
    }

    /**
     * Opens its own writable handle and closes it after the statement, so it never touches the
     * handle kept by query.
     */
    public void execute(String cmd){
        final SQLiteDatabase db = getWritableDatabase();
        db.execSQL(cmd);
        db.close();
    }


    @Override
    public void onCreate(SQLiteDatabase db) {

        for(DbTable tb:tableList)
            db.execSQL(tb.makeSqlSentenceToCreateTable());
        return;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each table's statement only drops it, so all data is discarded; onCreate then rebuilds
        // the schema.
        for(DbTable tb:tableList)
            db.execSQL(tb.makeSqlSentenceToUpdateTable(oldVersion, newVersion));
        this.onCreate(db);
    }
}
