/*
 * Maps a class's public instance fields to a SQLite table and moves the values of those fields on
 * this object to and from one row. SetTableName, SetPrimaryKey and optionally SetAutoincrement
 * must run first: they set the table name, split the fields into key and non-key lists, and pick a
 * column for the database to number. Insert writes every field, while Read, Update and Delete
 * match the row with the key fields and fill or write the non-key ones. The *UsingKey variants
 * swap in a different key for one call. makeSqlSentenceToCreateTable and
 * makeSqlSentenceToUpdateTable supply the statements DatabaseHelper runs when it creates or
 * upgrades the schema.
 */
package app.db.orm;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class DbTable {
    private static String TAG = "com.acme.sqllite.DBTable";

    /**
     * One formatter shared by all instances; it is used both to write dates as text and to parse
     * them back. Its 19-character output fits the NVARCHAR(24) columns given to date fields.
     */
    private static SimpleDateFormat m_date_format_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    /**
     * Looks up the SQL column type for a field's Java type when the create statement is built;
     * primitive and boxed forms map to the same name.
     */
    private static Map<Type, String> java2sqlMapa = CreateMap();

    private String mTableName = null;

    private Class<?> mTableClass = null;
    /**
     * Set only by SetAutoincrement; null means the caller supplies every column value.
     */
    private Field mAutoincrement = null;
    /**
     * Both lists are null until SetPrimaryKey runs, and Read, Update, Delete and the create
     * statement all iterate them.
     */
    private ArrayList<Field> mKeyFields = null;
    private ArrayList<Field> mNonKeyFields = null;

    public DbTable(Class<?>c){
        mTableClass = c;
    }


    private static Map<Type, String> CreateMap(){
        Map<Type, String> mMap = new HashMap<>();
        mMap.put(byte.class, "BLOB");
        mMap.put(short.class, "SMALLINT");
        mMap.put(int.class, "INTEGER");
        mMap.put(long.class, "BIGINT");
        mMap.put(float.class, "NUMERIC");
        mMap.put(double.class, "NUMERIC");
        mMap.put(boolean.class, "BLOB");
        mMap.put(Date.class, "NVARCHAR(24)");
        mMap.put(java.sql.Date.class, "NVARCHAR(24)");

        mMap.put(Byte.class, "BLOB");
        mMap.put(Short.class, "SMALLINT");
        mMap.put(Integer.class, "INTEGER");
        mMap.put(Long.class, "BIGINT");
        mMap.put(Float.class, "NUMERIC");
        mMap.put(Double.class, "NUMERIC");
        mMap.put(Boolean.class, "BLOB");
        mMap.put(String.class, "TEXT");

        return mMap;
    }

    private String[] getColumnNamesFromFields(ArrayList<Field>fields, String left, String right){
        ArrayList<String>names = new ArrayList<>();
        for( Field f:fields){
            String x = left + f.getName() + right;
            names.add(x);
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * Values are read from this object, so the fields must belong to it. Dates pass through the
     * shared formatter and anything else through toString, so an int key of 7 becomes the bind
     * argument "7".
     */
    private String[] getColumnValuesFromFields(ArrayList<Field>fields, String left, String right)throws IllegalAccessException{
        ArrayList<String>names = new ArrayList<>();
        for( Field f:fields){
            String x;
            if(f.getType() == Date.class){
                x = left + m_date_format_.format((Date) f.get(this)) + right;
            }else {
                x = left + f.get(this).toString() + right;
            }
            names.add(x);
        }
        return names.toArray(new String[names.size()]);
    }

    private Type getFieldType(Field f){
        return f.getType();
    }

    private Field[] getFields(){
        Field[] fields = mTableClass.getDeclaredFields();

        ArrayList<Field> elements = new ArrayList<>();
        for( Field f:fields){
            // Equality rather than a bit test means only fields whose single modifier is public
            // are kept; public static or public final fields are excluded.
            if(f.getModifiers()== Modifier.PUBLIC) {
                elements.add(f);
            }
        }
        return elements.toArray(new Field[elements.size()]);
    }


    public void SetTableName(String str){
        mTableName = str;
    }

    public String GetTableName(){
        return mTableName;
    }


    private void ContentValues_put(ContentValues values, Field f)throws IllegalAccessException{
        String N = f.getName();

        Object obj = f.get(this);
        Type T = getFieldType(f);
     
        // Null is tested first, so a null autoincrement field is still written as NULL. A non-null
        // autoincrement value is skipped so the database assigns it. A byte becomes a one-byte
        // blob and a char becomes a one-character string.
        if (obj==null)
            values.putNull(N);
        else if( mAutoincrement!=null && N.equals(mAutoincrement.getName())){
        }else if( T == Integer.TYPE || T == Integer.class)
            values.put(N, (Integer)obj);
        else if( T == String.class)
            values.put(N, (String)obj);
        else if( T == Date.class || T == java.sql.Date.class){
            Date dt = (Date)obj;
            values.put(N, m_date_format_.format(dt));
        }else if( T == Boolean.TYPE || T == Boolean.class)
            values.put(N, (Boolean)obj);
        else if( T == Short.TYPE || T == Short.class)
            values.put(N, (Short)obj);
        else if( T == Long.TYPE || T == Long.class)
            values.put(N, (Long)obj);
        else if( T == Float.TYPE || T == Float.class)
            values.put(N, (Float)obj);
        else if( T == Double.TYPE || T == Double.class)
            values.put(N, (Double)obj);
        else if( T == Byte.TYPE || T == Byte.class)
            values.put(N, new byte[]{(Byte)obj});
        else if( T == Character.TYPE || T == Character.class)
            values.put(N, obj.toString());
    }


    public Boolean Delete()throws IllegalAccessException{
        app.db.orm.DatabaseHelper DB = new app.db.orm.DatabaseHelper();
        SQLiteDatabase db = DB.getWritableDatabase();

        Boolean First = true;
        String whereClause = "";
        // Builds "name=?" terms joined by " and "; keys a and b give "a=? and b=?", and the
        // arguments come from the same list in the same order.
        for(Field f:mKeyFields) {
            if(First)
                First=false;
            else
                whereClause += " and ";
            whereClause += f.getName() + "=?";
        }

        String[]whereArgs = getColumnValuesFromFields(mKeyFields, "", "");

        int rowsAffected = db.delete(mTableName, whereClause, whereArgs);

        db.close();
        // Reports success only when exactly one row was removed; zero rows or several both give
        // false.
        return rowsAffected==1;
    }


    public Boolean DeleteUsingKey(String ...values){

        // Saves the current key split so the temporary key from values applies to this call only;
        // finally restores it even when SetPrimaryKey or Delete throws, and any exception is
        // reported as false.
        ArrayList<Field> saveKey = mKeyFields;
        ArrayList<Field> saveNonKey = mNonKeyFields;
        Boolean b = false;
        try {
            SetPrimaryKey(values);
            b = Delete();
        }catch(Exception ex){
            b = false;
        }finally{
            mKeyFields = saveKey;
            mNonKeyFields = saveNonKey;
        }

        return b;
    }


    public Boolean Insert()throws IllegalAccessException{
        app.db.orm.DatabaseHelper DB = new app.db.orm.DatabaseHelper();
        SQLiteDatabase db = DB.getWritableDatabase();

        ContentValues values = new ContentValues();

        // Insert uses every public field rather than the key split, so it needs no SetPrimaryKey
        // call.
        Field[] fields = getFields();

        for(Field f:fields)
            ContentValues_put(values, f);

        long newKey = db.insert(mTableName, null, values);

        // Writes the new row id back into the autoincrement field, narrowing it to int or short to
        // match the field type; for any other type it is stored as a long. A failed insert returns
        // -1 and leaves the field unchanged.
        if(mAutoincrement!=null && newKey!=-1){
            Type ft = getFieldType(mAutoincrement);
            if (ft == Integer.TYPE || ft == Integer.class)
                mAutoincrement.set(this,(int)newKey);
            else if (ft == Short.TYPE || ft == Short.class)
                mAutoincrement.set(this,(short)newKey);
            else
                mAutoincrement.set(this, newKey);
        }

        db.close();
        return newKey!=-1;
    }

    public Boolean Read(){

        String whereClause = "";
        Boolean First = true;
        for(Field kf:mKeyFields){
            if(First) First = false; else{
                whereClause += " and ";
            }
            whereClause += kf.getName()+"=?";
        }

        // Columns are requested in the order of mNonKeyFields, so the cursor index count below
        // lines up with each field in the loop.
        String[] columns_to_return = getColumnNamesFromFields(mNonKeyFields, "", "");

        String[] whereArgs;
        try{
            whereArgs = getColumnValuesFromFields(mKeyFields, "", "");
        }catch(IllegalAccessException ex)
        {
            return false;
        }

        Boolean ret = true;

        app.db.orm.DatabaseHelper DB = new app.db.orm.DatabaseHelper();
        SQLiteDatabase db = DB.getReadableDatabase();

        Cursor c = db.query(mTableName, columns_to_return, whereClause, whereArgs, null, null, null, null);



        // An empty result returns false. When several rows match, only the first is read into the
        // fields.
        if ( c != null && c.getCount()>0) {
            if (!c.moveToFirst()) {
                c.close();
                db.close();
                return false;
            }

            int count=0;
            for(Field f: mNonKeyFields) {
                Type T = getFieldType(f);
                // A failure on one field, such as a date that does not parse, sets the result to
                // false but the loop goes on and fills the remaining fields.
                try {
                    if (T == Integer.TYPE || T == Integer.class)
                        f.set(this, c.getInt(count));
                    else if (T == String.class)
                        f.set(this, c.getString(count));
                    else if (T == Date.class || T == java.sql.Date.class) {
                        String tmp = c.getString(count);
                        Date dt = m_date_format_.parse(tmp);
                        f.set(this, dt);
                    } else if (T == Boolean.TYPE || T == Boolean.class)
                        f.set(this, c.getInt(count) != 0);
                    else if (T == Short.TYPE || T == Short.class)
                        f.set(this, c.getShort(count));
                    else if (T == Long.TYPE || T == Long.class)
                        f.set(this, c.getLong(count));
                    else if (T == Float.TYPE || T == Float.class)
                        f.set(this, c.getFloat(count));
                    else if (T == Double.TYPE || T == Double.class)
                        f.set(this, c.getDouble(count));
                    else if (T == Byte.TYPE || T == Byte.class)
                        f.set(this, c.getBlob(count)[0]);
                    else if (T == Character.TYPE || T == Character.class)
                        f.set(this, c.getString(count).charAt(0));
                }catch(Exception ex){
                    ret = false;
                }

                count++;
            }

            c.close();
            db.close();

            return ret;
        }

        if (c != null)
            c.close();
        db.close();

        return false;
    }


    public Boolean ReadUsingKey(String ...values) {
        ArrayList<Field> saveKey = mKeyFields;
        ArrayList<Field> saveNonKey = mNonKeyFields;
        Boolean b = false;
        try {
            SetPrimaryKey(values);
            b = Read();
        }catch(Exception ex){
            b = false;
        }finally{
            mKeyFields = saveKey;
            mNonKeyFields = saveNonKey;
        }

        return b;
    }


    /**
     * Matches the name exactly against the public fields; when no field matches, any earlier
     * choice is cleared.
     */
    public void SetAutoincrement(String name){
        //obtain the fields
        Field[] fields = getFields();
        for(Field f:fields)
            if(f.getName().equals(name)) {
                mAutoincrement = f;
                return;
            }

        mAutoincrement = null;
    }

    /**
     * Every public field goes into exactly one of the two lists; a field is a key when its name
     * equals one of the values exactly, and names that match no field are ignored.
     */
    public void SetPrimaryKey(String ...values){
        mKeyFields = new ArrayList<>();
        mNonKeyFields = new ArrayList<>();

        Field[] fields = getFields();
        for( Field f:fields){
            String fieldname = f.getName();

            Boolean assigned = false;
            for( String value:values ){
                if( value.equals(fieldname) ){
                    assigned = true;
                    break;
                }
            }
            if(assigned)
                mKeyFields.add(f);
            else
                mNonKeyFields.add(f);
        }
    }

    public Boolean Update()throws IllegalAccessException{
        app.db.orm.DatabaseHelper DB = new app.db.orm.DatabaseHelper();
        SQLiteDatabase db = DB.getWritableDatabase();

        ContentValues values = new ContentValues();

        // Only non-key columns are written, so the key values stay as they are and identify the
        // row through the where clause.
        for(Field f:mNonKeyFields)
            ContentValues_put(values, f);

        Boolean First = true;
        String whereClause = "";
        for( Field f:mKeyFields){
            if(First) First = false; else
                whereClause += " and ";

            whereClause += f.getName()+"=?";
        }
        String[]whereArgs = getColumnValuesFromFields(mKeyFields, "", "");

        int rowsAffected = db.update(mTableName, values, whereClause, whereArgs);
        db.close();

        // As with Delete, true only when exactly one row changed.
        return rowsAffected==1;
    }

    public Boolean UpdateUsingKey(String ...values){
        ArrayList<Field> saveKey = mKeyFields;
        ArrayList<Field> saveNonKey = mNonKeyFields;
        Boolean b = false;
        try {
            SetPrimaryKey(values);
            b = Update();
        }catch(Exception ex){
            b = false;
        }finally{
            mKeyFields = saveKey;
            mNonKeyFields = saveNonKey;
        }

        return b;
    }


    private Boolean ColumnNameIsPartOfKey(String name){
        Boolean partofkey = false;
        Iterator<Field> iter = mKeyFields.iterator();
        // Stops at the first field whose name matches.
        while(iter.hasNext() && !partofkey){
            Field f = iter.next();
            if(f.getName().equals(name))
                partofkey = true;
        }

        return partofkey;
    }


    @SuppressLint("DefaultLocale")
    public String makeSqlSentenceToCreateTable(){
        try{
            Log.d(TAG, "makeSqlSentenceToCreateTable: iniicia");
            Field[] fields = getFields();

            // For an autoincrement int id and a String key name in table T, the result is "CREATE
            // TABLE T ( id INTEGER PRIMARY KEY AUTOINCREMENT,name NVARCHAR(64), UNIQUE (name) ON
            // CONFLICT FAIL)".
            String sql = String.format("CREATE TABLE %s ( ", mTableName), autoincrementcolumnname = "";
            if(mAutoincrement!=null)
                autoincrementcolumnname = mAutoincrement.getName();


            Boolean firstField = true;
            for (Field f : fields) {
                String name = f.getName();
                Type t = getFieldType(f);
                String json = java2sqlMapa.get(t);
                String autoincrement = name.equals(autoincrementcolumnname) ? " PRIMARY KEY AUTOINCREMENT" : "";
                if(firstField)
                    firstField = false;
                else
                    sql += ",";

                // Text columns that belong to the key get a bounded NVARCHAR(64) type instead of
                // TEXT.
                if(json.equals("TEXT") && ColumnNameIsPartOfKey(name))
                    json = "NVARCHAR(64)";

                sql += String.format("%s %s%s", name, json, autoincrement);
            }

            Boolean unique = false;
            // The autoincrement column already holds PRIMARY KEY, so the key fields become a
            // UNIQUE constraint; without it they form the primary key.
            if(mAutoincrement!=null && mKeyFields.size()>=1)
                unique = true;

            String KeyType = unique ? "UNIQUE" : "PRIMARY KEY";
            sql += String.format(", %s (", KeyType);
            Boolean First = true;
            for(Field ef:mKeyFields) {
                if(First)
                    First = false;
                else
                    sql += ",";

                sql += ef.getName();
            }

            sql += ")";

            // The conflict clause applies to the key constraint, so a duplicate key makes the
            // insert or update fail instead of replacing the row.
            sql += " ON CONFLICT FAIL";
            sql += ")";

            return sql;
        }catch (Exception ex){
            Log.d(TAG, "makeSqlSentenceToCreateTable: "+ex.getMessage());

            // The error is logged and then passed on, so DatabaseHelper.onCreate does not go on
            // with a partial statement.
            throw ex;
        }
    }

    /**
     * Returns only a drop statement for this table; the version numbers do not change it, and
     * DatabaseHelper.onUpgrade recreates the table afterwards.
     */
    public String makeSqlSentenceToUpdateTable(int oldVersion, int newVersion){
        String table2kill = mTableName;
        String sql = String.format("DROP TABLE IF EXISTS %s", table2kill);
        return sql;
    }
}
