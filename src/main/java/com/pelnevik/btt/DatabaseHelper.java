/*
 * Ships a prebuilt SQLite database as an app asset and answers queries over its bike shop rows.
 * Constructing the helper opens the database once, and when SQLiteOpenHelper reports a fresh or
 * older file through onCreate or onUpgrade, the constructor overwrites that file with the asset
 * and stamps the schema version so later opens leave it alone. Reads join bicicleteria with ciudad
 * on ciudad_id and turn each row into a Bicicleteria through BicicleteriaCursor. The Context of
 * the most recently built helper sits in a static field that the copy and toast code use.
 */
package com.pelnevik.btt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "QuestionDBHelper";
    private static final String DB_NAME = "btt.db";
    public static final String TABLE = "bicicleteria";
    private static final int VERSION = 4;

    /**
     * Set by the constructor before it calls copyDataBase; copyDataBase and setDatabaseVersion
     * both write through this path, so they depend on the constructor having run first.
     */
    private static File DATABASE_FILE;
    private static Context context = null;

    public static final String COLUMN_BICICLETERIA_ID = "_id";
    public static final String COLUMN_BICICLETERIA_CIUDADID = "ciudad_id";
    public static final String COLUMN_BICICLETERIA_NOMBRE = "nombre";
    public static final String COLUMN_BICICLETERIA_TELEFONO = "telefono";
    public static final String COLUMN_BICICLETERIA_DIRECCION = "direccion";
    public static final String COLUMN_BICICLETERIA_EMAIL = "email";
    public static final String COLUMN_BICICLETERIA_WWW = "www";
    public static final String COLUMN_BICICLETERIA_CIUDAD = "ciudad";
    public static final String COLUMN_BICICLETERIA_LAT = "lat";
    public static final String COLUMN_BICICLETERIA_LNG = "lng";
    public static final String TABLE_CATEGORY = "aviso_cat2";
    public static final String TABLE_CIUDAD = "ciudad";
    public static final String COLUMN_CIUDAD_ID = "id";
    public static final String COLUMN_CAT_ID = "_id";
    public static final String COLUMN_CAT_TITLE = "titulo";


    /**
     * Raised by onCreate or onUpgrade during the constructor's first open and lowered once the
     * asset has been copied.
     */
    private boolean mInvalidDatabaseFile = false;
    private boolean mIsUpgraded = false;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
        DatabaseHelper.context = context;
        SQLiteDatabase checkDB = null;

        try {
            // Opening the database triggers onCreate/onUpgrade, which flag the file for replacement
            checkDB = getReadableDatabase();

            // Closed before any copy so this helper holds no open connection on the file while it
            // is being overwritten.
            if (checkDB != null)
                checkDB.close();

            // getDatabasePath resolves DB_NAME to the same file SQLiteOpenHelper opens, so the
            // copy lands where later getReadableDatabase calls look.
            DATABASE_FILE = context.getDatabasePath(DB_NAME);


            // True only on the first open of a new install or after VERSION rises; otherwise the
            // existing file and any inserted rows are kept.
            if (mInvalidDatabaseFile) {
                copyDataBase();
            }
        } catch (SQLiteException e) {
        } finally
        {
            // Covers an exception thrown after opening; once the close above has run, isOpen is
            // false, so the handle is not closed twice.
            if (checkDB != null && checkDB.isOpen()) {
                checkDB.close();
            }
        }
    }

    private void copydb() {
        File sd = Environment.getExternalStorageDirectory();
        try {
            FileChannel src;
            FileChannel dst;
            if (sd.canWrite()) {
                File currentDBPath = context.getDatabasePath(DB_NAME);
                File backupDBPath = new File(sd, DB_NAME);
                if (currentDBPath.exists()) {
                    src = new FileInputStream(currentDBPath).getChannel();
                    dst = new FileOutputStream(backupDBPath).getChannel();
                    Log.d("COPY", "copy :" + src.size() + " sd:" + sd.getAbsolutePath() + "path:" + backupDBPath.toString());
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();

                    Toast.makeText(context, backupDBPath.toString(), Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
        }
    }

    private boolean checkDataBase(File dbFile) {
        SQLiteDatabase checkDB = null;

        try {
            checkDB = SQLiteDatabase.openDatabase(dbFile.getPath(),
                    null,
                    SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {}

        if (checkDB != null) {
            checkDB.close();
            return true;
        }
        return false;
    }

    /**
     * Streams the DB_NAME asset over the local file in 1 KB chunks, then stamps VERSION into the
     * copy. An IOException is logged, and the version is still written and the flag still cleared
     * afterwards.
     */
    protected void copyDataBase() {
        InputStream externalDbStream = null;

        FileOutputStream localDbStream = null;
        try {
            externalDbStream = context.getAssets().open(DB_NAME);
            localDbStream = new FileOutputStream(DATABASE_FILE);

            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = externalDbStream.read(buffer)) > 0)
                localDbStream.write(buffer, 0, bytesRead);
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
        } finally
        {
            try {
                if (externalDbStream != null)
                    externalDbStream.close();
            } catch (IOException ioe) {
            }
            try {
                if (localDbStream != null)
                    localDbStream.close();
            } catch (IOException ioe) {
            }
        }

        // Stamping VERSION makes the next getReadableDatabase see a matching version, so the
        // copied file does not trigger onCreate or onUpgrade again.
        setDatabaseVersion();

        mInvalidDatabaseFile = false;

    }

    private void setDatabaseVersion() {
        SQLiteDatabase db = null;

        try {
            // Opened by path rather than through the helper, so no onCreate or onUpgrade callback
            // runs against the freshly copied file.
            db = SQLiteDatabase.openDatabase(DATABASE_FILE.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
            db.execSQL("PRAGMA user_version = " + VERSION);
        } catch (SQLiteException e) {

        } finally {
            if (db != null && db.isOpen())
                db.close();
        }
    }

    @Override
	public void onCreate(SQLiteDatabase db) {
        // Creates no tables; it only marks the empty file SQLiteOpenHelper just made, so the
        // constructor replaces it with the asset.
        mInvalidDatabaseFile = true;
    }

    /**
     * Any version change discards the local file and recopies the asset, so rows added through
     * insertBicicleteria are lost on upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        mInvalidDatabaseFile = true;
        mIsUpgraded = true;
    }

	/**
	 * Writes only the five contact fields, and ciudad_id, lat and lng are left to the column
	 * defaults. A row whose ciudad_id matches no ciudad.id is dropped by the joins in
	 * queryBicicleteria and getAllBicicleteria. Returns the new row id, or -1 when
	 * SQLiteDatabase.insert fails.
	 */
	public long insertBicicleteria(Bicicleteria b){
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put(COLUMN_BICICLETERIA_NOMBRE, b.getNombre());
		values.put(COLUMN_BICICLETERIA_TELEFONO, b.getTelefono());
		values.put(COLUMN_BICICLETERIA_DIRECCION, b.getDireccion());
		values.put(COLUMN_BICICLETERIA_EMAIL,b.getEmail());
		values.put(COLUMN_BICICLETERIA_WWW, b.getWww());

		return db.insert(TABLE, null, values);
	}

	/**
	 * Inner join that returns every bicicleteria column plus the city name column of ciudad. The
	 * id is bound as a string parameter. The cursor comes back open and before its first row, so
	 * the caller must move it and close it.
	 */
	public BicicleteriaCursor queryBicicleteria(long id){
		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor =
		        db.rawQuery(
                "SELECT bicicleteria.*,ciudad FROM bicicleteria, ciudad where ciudad_id=ciudad.id and _id=?",
                new String[]{String.valueOf(id)});
		
		return new BicicleteriaCursor(cursor);
	}



    /**
     * Returns a one-row, one-column cursor holding the number of aviso_cat2 rows whose padre
     * equals cat2; read it with moveToFirst and getInt(0), then close it.
     */
    public Cursor countSubCategory(long cat2) {
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery("SELECT count(*) FROM " + TABLE_CATEGORY + " WHERE padre = ?", new String[] {
                String.valueOf(cat2)});
    }
	
	/**
	 * Rows come back sorted by nombre. With no matching rows the list is empty, not null, and the
	 * cursor is closed either way.
	 */
	public ArrayList<Bicicleteria> getAllBicicleteria(){
		SQLiteDatabase db = getReadableDatabase();
		ArrayList<Bicicleteria> bicicleteria = new ArrayList<Bicicleteria>();
		Cursor cursor = db.rawQuery("SELECT bicicleteria.*,ciudad FROM bicicleteria,ciudad WHERE ciudad_id=ciudad.id order by nombre asc",null);
		BicicleteriaCursor bicicleteriaCursor = new BicicleteriaCursor(cursor);
		
		while(bicicleteriaCursor.moveToNext()){
			bicicleteria.add(bicicleteriaCursor.getBicicleteria());
		}
		bicicleteriaCursor.close();
		
		return bicicleteria;
	}
	
	public Bicicleteria getBicicleteria(long id){
		BicicleteriaCursor cursor = queryBicicleteria(id);

		// For an unknown id the cursor is empty and moveToFirst returns false, so getBicicleteria
		// below returns null.
		cursor.moveToFirst();
		Bicicleteria bicicleteria = cursor.getBicicleteria();
		cursor.close();
		
		return bicicleteria;
	}


    /**
     * Wraps cursors from the join queries. getBicicleteria reads columns by name, so any query
     * passed in must select the ciudad, lat and lng columns as well as the bicicleteria fields.
     */
    public static class BicicleteriaCursor extends CursorWrapper{

        public BicicleteriaCursor(Cursor cursor) {
            super(cursor);
        }

        public Bicicleteria getBicicleteria(){

            // Guards against reading before the first moveToNext, past the last row, or from an
            // empty cursor.
            if (isBeforeFirst() || isAfterLast())
                return null;

            Bicicleteria bicicleteria = new Bicicleteria();
            bicicleteria.setId(getInt(getColumnIndex(COLUMN_BICICLETERIA_ID)));
            bicicleteria.setNombre(getString(getColumnIndex(COLUMN_BICICLETERIA_NOMBRE)));
            bicicleteria.setTelefono(getString(getColumnIndex(COLUMN_BICICLETERIA_TELEFONO)));
            bicicleteria.setDireccion(getString(getColumnIndex(COLUMN_BICICLETERIA_DIRECCION)));
            bicicleteria.setEmail(getString(getColumnIndex(COLUMN_BICICLETERIA_EMAIL)));
            bicicleteria.setWww(getString(getColumnIndex(COLUMN_BICICLETERIA_WWW)));
            // The city name comes from the ciudad column that the join adds, not from the
            // bicicleteria table.
            bicicleteria.setNombreCiudad(getString(getColumnIndex(COLUMN_BICICLETERIA_CIUDAD)));
            bicicleteria.setLat(getString(getColumnIndex(COLUMN_BICICLETERIA_LAT)));
            bicicleteria.setLng(getString(getColumnIndex(COLUMN_BICICLETERIA_LNG)));

            return bicicleteria;
        }

    }

    private class copyDBTask extends AsyncTask<File, Void, Void> {

        @Override
        protected Void doInBackground(File... params) {
            copyDataBase();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "empieza la copia");
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d(TAG, "FIN de COPIADO");
            Toast.makeText(context, "Database ready", Toast.LENGTH_SHORT).show();
        }
    }

    public interface OnDatabaseChangeListener {
        public void onEnableDB(boolean enable);
    }
}
