/*
 * Opens the local SQLite database "candidateManager" at schema version 3 and defines its two
 * tables: t_interview holds interviews, and t_interaction holds the steps of each interview. Fresh
 * installs create the base tables and then run the same column additions that upgrades use, so
 * both paths end with the same schema.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CandidateDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Schema step for version 2, which adds estimatedDuration with a default of 0.
	 */
	private void addInterviewColumns(SQLiteDatabase sqLiteDatabase) {
		sqLiteDatabase.execSQL("ALTER TABLE t_interview ADD COLUMN estimatedDuration INTEGER DEFAULT 0");
	}

	/**
	 * Schema step for version 3, which adds the subtype, text-answer and timing columns that
	 * InteractionDao reads and writes by position.
	 */
	private void addInteractionColumns(SQLiteDatabase sqLiteDatabase) {
		sqLiteDatabase.execSQL("ALTER TABLE t_interaction ADD COLUMN subtype TEXT ");
		sqLiteDatabase.execSQL("ALTER TABLE t_interaction ADD COLUMN max_answer_size INTEGER DEFAULT 0");
		sqLiteDatabase.execSQL("ALTER TABLE t_interaction ADD COLUMN raw_title TEXT");
		sqLiteDatabase.execSQL("ALTER TABLE t_interaction ADD COLUMN remain_time INTEGER DEFAULT 0");
		sqLiteDatabase.execSQL("ALTER TABLE t_interaction ADD COLUMN answer_text TEXT ");
		sqLiteDatabase.execSQL("ALTER TABLE t_interaction ADD COLUMN start_time TIMESTAMP ");
	}

	public CandidateDatabaseHelper(final Context context) {
		// When this number rises above the installed version, SQLiteOpenHelper calls onUpgrade
		// with that installed version.
		super(context, "candidateManager", null, 3);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String INTERVIEW_TABLE_CREATE = "CREATE TABLE t_interview(idInterview TEXT PRIMARY KEY,status INTEGER DEFAULT 0,"
		+ "interview_title TEXT,organization_name TEXT,organization_logo_path TEXT,organization_logo_icon TEXT,"
		+ "organization_color TEXT,interview_email TEXT,silhouette TEXT,environment TEXT,"
		+ "interactions INTEGER,interactions_completed INTEGER DEFAULT 0,"
		+ "questions INTEGER DEFAULT 0,questions_completed INTEGER DEFAULT 0"
		+ ")";
		db.execSQL(INTERVIEW_TABLE_CREATE);

		String INTERACTION_TABLE_CREATE = "CREATE TABLE t_interaction(_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT,idInterview TEXT,idInteraction TEXT,"
		+ "video_path TEXT,max_time INTEGER,text TEXT,countdown_time INTEGER,"
		+ "answer_video_path TEXT,local_video_answer TEXT DEFAULT '',completed INTEGER DEFAULT 0,answer_video_id TEXT DEFAULT ''"
		+ ")";

		db.execSQL(INTERACTION_TABLE_CREATE);
		addInterviewColumns(db);
		addInteractionColumns(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Case 1 has no break and falls through into case 2, so a version 1 database gets both
		// column sets in order. A version 2 database gets only the interaction columns, and any
		// other version is left unchanged.
		switch (oldVersion) {
			case 1:
				addInterviewColumns(db);
			case 2:
				addInteractionColumns(db);
				break;
			default:
				break;
		}
	}
}
