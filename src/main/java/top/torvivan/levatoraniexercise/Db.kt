/*
 * Holds the app's single writable SQLite database and a Custom accessor that stores each custom
 * exercise as a JSON string keyed by its id. init must run before any Custom call, because db is
 * lateinit and throws until it is set. Rows are turned into exercises with fromDbJson and back
 * into JSON with toDbJson.
 */
package top.torvivan.levatoraniexercise

import android.content.Context
import android.database.sqlite.SQLiteDatabase

object Db {
    lateinit var db: SQLiteDatabase
        private set

    fun init(context: Context) {
        db = DbHelper(context).writableDatabase
    }

    object Custom {
        fun findById(id: String): ExerciseManager.Exercise? {
            val cursor = db.rawQuery("SELECT id, json FROM custom WHERE id = ?", arrayOf(id))

            var exercise: ExerciseManager.Exercise? = null
            // Only the first matching row is read, and id is the primary key; if no row matches,
            // null is returned.
            if (cursor.moveToNext()) {
                val json = cursor.getString(1)

                exercise = ExerciseManager.Exercise.fromDbJson(id, json)
            }


            cursor.close()

            return exercise
        }

        fun findAll(): List<ExerciseManager.Exercise> {
            val cursor = db.rawQuery("SELECT id, json FROM custom", arrayOf())

            val results = mutableListOf<ExerciseManager.Exercise>()
            while (cursor.moveToNext()) {
                val id = cursor.getString(0)
                val json = cursor.getString(1)

                results.add(ExerciseManager.Exercise.fromDbJson(id, json))
            }

            cursor.close()

            return results
        }

        fun insertOrUpdate(exercise: ExerciseManager.Exercise) {
            // OR REPLACE overwrites the row of an existing id, so creating and editing an exercise
            // share this one path.
            db.execSQL("INSERT OR REPLACE INTO custom (id, json) VALUES (?, ?)", arrayOf(exercise.id, exercise.toDbJson()))
        }

        fun delete(exercise: ExerciseManager.Exercise) {
            db.execSQL("DELETE FROM custom WHERE id = ?", arrayOf(exercise.id))
        }
    }
}
