package top.torvivan.levatoraniexercise

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Creates a database named "db" at schema version 1, with a custom table keyed by id that holds
 * JSON text.
 */
class DbHelper(context: Context): SQLiteOpenHelper(context, "db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE custom(id VARCHAR(32) PRIMARY KEY, json TEXT)")
    }

    override fun onUpgrade(
        db: SQLiteDatabase,
        oldVersion: Int,
        newVersion: Int
    ) {
        // do nothing
    }
}
