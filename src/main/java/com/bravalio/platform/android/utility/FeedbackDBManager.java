/*
 * Each insert opens a new SQLiteOpenHelper on the app's database, writes one Feedback as one row,
 * and closes the helper again. The table is created by onCreate the first time the file is opened
 * at version 1.
 */
package com.bravalio.platform.android.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravalio.platform.android.model.Feedback;

/**
 * Keeps the reports that could not be delivered in an SQLite database.
 */
public class FeedbackDBManager {

    /**
     * The tests find the file through getDatabasePath with this name, so a rename must stay in
     * step with them.
     */
    public static final String DB_NAME = "xinyd_feedback.db";
    public static final String TABLE_FEEDBACK = "feedback";

    private static class FeedbackDBHelper extends SQLiteOpenHelper {

        FeedbackDBHelper(Context ctx) {
            super(ctx, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_FEEDBACK
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, error_code TEXT, body TEXT, time TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Synchronized on the class so helpers opened by threads running at the same time don't
     * interleave. The finally clause closes the helper even when getWritableDatabase or insert
     * throws.
     */
    public static synchronized void insertFeedback(Context ctx, Feedback feedback) {
        FeedbackDBHelper helper = new FeedbackDBHelper(ctx);
        try {
            ContentValues values = new ContentValues();
            values.put("error_code", feedback.getErrorCode());
            values.put("body", feedback.getBody());
            values.put("time", feedback.getTime());
            helper.getWritableDatabase().insert(TABLE_FEEDBACK, null, values);
        } finally {
            helper.close();
        }
    }
}
