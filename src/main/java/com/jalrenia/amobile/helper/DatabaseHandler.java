/*
 * Stores alarm history and device status records in one SQLite database through SQLiteOpenHelper.
 * History rows hold an id and a JSON string. Status rows hold a name, status, address and
 * timestamp, and update and delete find them by address. The write methods catch and log their
 * exceptions, and the delete methods return false on failure; the read methods let exceptions
 * propagate.
 */
package com.jalrenia.amobile.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalrenia.amobile.data.AlarmHistory;
import com.jalrenia.amobile.data.FhzStatus;

import java.util.ArrayList;
import java.util.List;

import org.pmw.tinylog.Logger;

public class DatabaseHandler extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 4;

    // Database Name
    private static final String DATABASE_NAME = "AlarmHistory";

    // Alarm Table Name
    private static final String TABLE_HISTORY = "history";
    /**
     * Status rows live in their own table in the same database file as the history.
     */
    private static final String TABLE_STATUS = "fhzStatus";

    //Alarm id
    private static final String KEY_ID = "id";
    /**
     * Holds the whole alarm as text; deleteSingleHistory matches rows on this complete string.
     */
    private static final String KEY_JSON = "json";

    //FhzStatus Stuff
    private static final String KEY_FHZ_STATUS = "status";
    private static final String KEY_FHZ_ADDRESS = "fhz_address";
    private static final String KEY_FHZ_NAME = "fhz_name";
    /**
     * Declared TEXT, so SQLite's text affinity keeps a number stored here as text; the readers
     * convert it back with cursor.getLong.
     */
    private static final String KEY_FHZ_TIMESTAMP = "timestamp";


    public DatabaseHandler(Context context) {
        // The version passed here is compared with the stored one; a higher value makes
        // SQLiteOpenHelper call onUpgrade, which only re-runs onCreate.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onUpgrade call this on an existing database without failing, but it
        // never changes the columns of a table that already exists.
        String CREATE_ALARM_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_HISTORY + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_JSON + " TEXT)";
        db.execSQL(CREATE_ALARM_TABLE);

        // The column order id, name, status, address, timestamp is what the readers' cursor
        // indices 1 to 4 depend on.
        String CREATE_STATUS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_STATUS + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_FHZ_NAME+" TEXT, " + KEY_FHZ_STATUS + " TEXT, "+KEY_FHZ_ADDRESS+" TEXT, "+KEY_FHZ_TIMESTAMP+" TEXT)";
        db.execSQL(CREATE_STATUS_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Create tables again
        onCreate(db);
    }

    //Alarm History

    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     * **/
    // Adding new alarm to history
    public void addAlarmToHistory(AlarmHistory alarmHistory) {
        // Any failure, including opening the database, is logged instead of thrown, so callers
        // can't tell whether the row was stored.
        try {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        // The id is left out, so SQLite assigns the next INTEGER PRIMARY KEY; getTotalHistory
        // sorts by that insertion order.
        values.put(KEY_JSON, alarmHistory.getJSON());


        // Inserting Row
        db.insert(TABLE_HISTORY, null, values);
        db.close(); // Closing database connection
        Logger.debug("Added Alarm to Alarm History");
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
            CrashlyticsWrapper.logException(e);
        }
    }

    // Getting single history
    public AlarmHistory getAlarmFromHistory(String id) {
        SQLiteDatabase db = this.getReadableDatabase();

        // The id is bound as a parameter, and only the first matching row is used.
        Cursor cursor = db.query(TABLE_HISTORY, new String[] { KEY_ID,
                        KEY_JSON}, KEY_ID + "=?",
                new String[] { id }, null, null, null, null);
        AlarmHistory data = null;
        if (cursor != null && cursor.moveToFirst())
            data = new AlarmHistory(cursor.getString(0),
                    cursor.getString(1));
        if (cursor != null)
            cursor.close();
        // return history, null if no row has this id
        return data;
    }

    // Getting All History
    public List<AlarmHistory> getTotalHistory(String order) {
        // Normalises input, so " desc " becomes "DESC"; a null order throws here.
        order = order.toUpperCase().trim();
        List<AlarmHistory> historyList = new ArrayList<>();

        // The order string is concatenated into the SQL rather than bound, so only ASC or DESC may
        // pass; any other value returns an empty list.
        if(!(order.equals("DESC") || order.equals("ASC"))) {
            Logger.debug("Wrong sorting parameter! Use 'ASC' or 'DESC' instead!");
            return historyList;
        }

        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_HISTORY+" ORDER BY id "+order;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            // SELECT * returns the columns in table order, so index 0 is the id and index 1 is the
            // JSON.
            do {
                AlarmHistory alarm = new AlarmHistory();
                alarm.setID(cursor.getString(0));
                alarm.setJSON(cursor.getString(1));

                // Adding history
                historyList.add(alarm);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        // return History List
        Logger.debug("Got complete Alarm History");
        return historyList;
    }

    // Getting history Count
    public int getHistoryCount() {
        String countQuery = "SELECT * FROM " + TABLE_HISTORY;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        // The count comes from fetching every history row and asking the cursor for its size.
        int count = cursor.getCount();
        cursor.close();

        // return count
        return count;
    }



    // Deleting single history
    public boolean deleteSingleHistory(String data) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Every row whose JSON equals this string is removed, and true is returned even when
            // no row matched.
            db.delete(TABLE_HISTORY, KEY_JSON + " = ?",
                    new String[]{data});
            db.close();
            return true;
        }catch (Exception e){
            Logger.error("Delete Error");
            return false;
        }
    }

    // Deleting all history
    public boolean deleteAllHistory() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // A null where clause deletes every row in the history table.
            db.delete(TABLE_HISTORY, null,
                    null);
            db.close();
            return true;
        } catch (Exception e) {
            Logger.error("History Delete Error");
            return false;
        }
    }


    // FhzStatus
    // Adding FhzStatus
    public void addFhzStatus(FhzStatus fhzStatus) {
        try {

            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            // Address uniqueness isn't enforced, so two calls for one address create two rows;
            // fhzExists can be checked first.
            values.put(KEY_FHZ_NAME, fhzStatus.getFhzName());
            values.put(KEY_FHZ_STATUS, fhzStatus.getFhzStatus());
            values.put(KEY_FHZ_ADDRESS, fhzStatus.getFhzAddress());
            values.put(KEY_FHZ_TIMESTAMP, fhzStatus.getFhzTimestamp());



            // Inserting Row
            db.insert(TABLE_STATUS, null, values);
            db.close(); // Closing database connection
            Logger.debug("Added Fhz to FhzStatus List");
        } catch (Exception e) {
            CrashlyticsWrapper.logException(e);
            Logger.error(e.getLocalizedMessage());
        }
    }

    //UpdateFhzStatus
    void updateFhzStatus(FhzStatus fhzStatus) {
        // Rows are matched by address, so all rows that share the address get the same values.
        try {

            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            // When keepFhzNameFromDB is true, the name is left out of the values, so the stored
            // name survives the update.
            if (!fhzStatus.keepFhzNameFromDB()) {
                values.put(KEY_FHZ_NAME, fhzStatus.getFhzName());
            }
            values.put(KEY_FHZ_STATUS, fhzStatus.getFhzStatus());
            values.put(KEY_FHZ_TIMESTAMP, fhzStatus.getFhzTimestamp());

            // The address is the lookup key and is never rewritten here.
            db.update(TABLE_STATUS, values, KEY_FHZ_ADDRESS + " = ?",
                            new String[]{fhzStatus.getFhzAddress()});
            db.close();
            Logger.debug("Updated FhzStatus in FhzStatus List");
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
            CrashlyticsWrapper.logException(e);
        }
    }



    // Deleting single fhz
    public boolean deleteSingleFhz(String fhzAddress) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Removes every status row with this address and returns true even if none existed.
            db.delete(TABLE_STATUS, KEY_FHZ_ADDRESS + " = ?",
                    new String[]{fhzAddress});
            db.close();
            return true;
        }catch (Exception e){
            Logger.error("Delete Error");
            return false;
        }
    }

    // Check if fhz exists
    public boolean fhzExists(String fhzAddress) {
        String selectQuery = "SELECT  * FROM " + TABLE_STATUS+" WHERE "+ KEY_FHZ_ADDRESS+"=? ORDER BY id";

        SQLiteDatabase db = this.getReadableDatabase();
        // String.valueOf turns a null address into the text "null", which is then bound as the
        // parameter.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(fhzAddress)});
        // True for one or more rows with the address.
        boolean exists = cursor.getCount() >0;
        cursor.close();
        return exists;
    }

    // Getting all FhzStatus entries with a miscellaneous status
    public ArrayList<FhzStatus> getAllFhzStatusMisc() {
        List<FhzStatus> fhzList = new ArrayList<>();

        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_STATUS+" WHERE "+KEY_FHZ_STATUS+" NOT IN('1','2','3','4','6') ORDER BY id";

        // Returns every status outside the five listed values. Rows whose status is NULL are
        // excluded too, because NOT IN yields NULL for them.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                FhzStatus status = new FhzStatus();
                // Indices 1 to 4 follow the CREATE TABLE order; the id at index 0 isn't copied
                // into the object.
                status.setFhzName(cursor.getString(1));
                status.setFhzStatus(cursor.getString(2));
                status.setFhzAddress(cursor.getString(3));
                status.setFhzTimestamp(cursor.getLong(4));

                // Adding status
                fhzList.add(status);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        // return FhzStatus List
        Logger.debug("Got complete FhzStatus List");
        // The cast succeeds because fhzList was created as an ArrayList.
        return (ArrayList<FhzStatus>) fhzList;
    }

    // Getting all FhzStatus entries for the given status
    public ArrayList<FhzStatus> getAllFhzStatusForStatus(String fhzStatus) {
        List<FhzStatus> fhzList = new ArrayList<>();


        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_STATUS+" WHERE "+KEY_FHZ_STATUS+" = ? ORDER BY id";

        SQLiteDatabase db = this.getReadableDatabase();
        // Status is compared as exact text, and ordering by id returns the rows in insertion
        // order.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(fhzStatus)});

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                FhzStatus status = new FhzStatus();
                status.setFhzName(cursor.getString(1));
                status.setFhzStatus(cursor.getString(2));
                status.setFhzAddress(cursor.getString(3));
                status.setFhzTimestamp(cursor.getLong(4));

                // Adding status
                fhzList.add(status);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        // return FhzStatus List
        Logger.debug("Got complete FhzStatus List for Status "+fhzStatus);
        return (ArrayList<FhzStatus>) fhzList;
    }

    // Deleting all FhzStatus entries
    public boolean deleteAllFhzStatus() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Clears only the status table; the history table is untouched.
            db.delete(TABLE_STATUS, null,
                    null);
            db.close();
            return true;
        } catch (Exception e) {
            Logger.error("Status Delete Error");
            return false;
        }
    }

}
