/*
 * Reads and writes t_interaction rows, each one a step of an interview identified by the pair
 * idInterview and idInteraction. The two query methods map a fixed 17-column SELECT into
 * InterviewQuestion objects by column position. The write methods change either a few columns or
 * every data column of the row matching that pair. Each method gets the database from the helper
 * passed in for that call. Most methods close it before returning and log any failure during
 * closing under the tag "Candidate".
 */
package app.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.model.InterviewQuestion;

import java.util.ArrayList;
import java.util.List;

/**
 * Acceso a datos de la tabla t_interaction. Las firmas reciben el helper explícito.
 */
public class InteractionDao {

    /**
     * The where and orderByLimit arguments are raw SQL fragments appended after the interview
     * filter, and either may be null to leave it out. For example, "completed = 0" and "ORDER BY
     * _id ASC LIMIT 1" give "... WHERE idInterview= 'X'  AND completed = 0 ORDER BY _id ASC LIMIT
     * 1".
     */
    public List<InterviewQuestion> queryInteractions(String interviewId, String where,
                                                      String orderByLimit, CandidateDatabaseHelper dbHelper) {
        List<InterviewQuestion> list = new ArrayList<>();

        String query = "SELECT  type,idInterview,idInteraction,video_path,max_time,text,countdown_time,answer_video_path,local_video_answer,completed,answer_video_id,subtype,raw_title,max_answer_size,remain_time,answer_text,start_time  FROM t_interaction WHERE idInterview= '"
                + String.valueOf(interviewId).replace("'", "''") + "' ";
        if (where != null) query += " AND " + where;
        if (orderByLimit != null) query += " " + orderByLimit;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        // When no row matches, moveToFirst returns false and the empty list is returned.
        if (cursor.moveToFirst()) {
            do {
                InterviewQuestion interaction = new InterviewQuestion();
                // The getter indexes follow the SELECT column order. Index 1 (idInterview) is
                // selected but never copied, so reordering the SELECT means changing every index
                // here and in queryByInterview.
                interaction.setType(cursor.getString(0));
                interaction.setId(cursor.getString(2));
                interaction.setVideoPath(cursor.getString(3));
                interaction.setMaxAnswerTime(cursor.getInt(4));
                interaction.setTitle(cursor.getString(5));
                interaction.setCountdownTime(cursor.getInt(6));
                interaction.setAnswerVideoPath(cursor.getString(7));
                interaction.setAnswerVideoFile(cursor.getString(8));
                interaction.setCompletionStatus(cursor.getInt(9));
                interaction.setAnswerVideoId(cursor.getString(10));
                interaction.setSubtype(cursor.getString(11));
                interaction.setRawTitle(cursor.getString(12));
                interaction.setMaxTextAnswerSize(cursor.getInt(13));
                interaction.setRemainingTime(cursor.getInt(14));
                interaction.setAnswerText(cursor.getString(15));
                interaction.setTimestamp(cursor.getLong(16));
                list.add(interaction);
            } while (cursor.moveToNext());
        }
        // Closing is wrapped so that a failure there is only logged, and the list already built is
        // still returned.
        try { db.close(); cursor.close(); } catch (Exception e) { Log.e("Candidate", e.getMessage()); }
        return list;
    }

    /**
     * Stores the timestamp in start_time for the row matching both ids, which are passed as bound
     * arguments. Nothing changes if no row has that pair.
     */
    public void updateStartTime(long timestamp, String idInterview, String idInteraction,
                                 CandidateDatabaseHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues args = new ContentValues();
        args.put("start_time", timestamp);
        db.update("t_interaction", args,
                "idInterview = ? AND idInteraction = ?",
                new String[]{idInterview, idInteraction});
        try { db.close(); } catch (Exception e) { Log.e("Candidate", e.getMessage()); }
    }

    /**
     * Writes the remaining time and the typed answer in a single update, so the two columns always
     * change together for the matched row.
     */
    public void updateRemainTimeAndAnswer(long remainTime, String answer,
                                           String idInterview, String idInteraction,
                                           CandidateDatabaseHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues args = new ContentValues();
        args.put("remain_time", remainTime);
        args.put("answer_text", answer);
        db.update("t_interaction", args,
                "idInterview = ? AND idInteraction = ?",
                new String[]{idInterview, idInteraction});
        try { db.close(); } catch (Exception e) { Log.e("Candidate", e.getMessage()); }
    }

    /**
     * Inserts a new row with every column, and AUTOINCREMENT assigns _id. Nothing checks for an
     * existing row with the same pair, so repeated inserts create duplicates, and a later update
     * by pair changes all of them.
     */
    public void insertInteraction(InterviewQuestion interaction, String idInterview,
                                  CandidateDatabaseHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("type", interaction.getType());
        values.put("idInterview", idInterview);
        values.put("idInteraction", interaction.getId());
        values.put("video_path", interaction.getVideoPath());
        values.put("max_time", interaction.getMaxAnswerTime());
        values.put("text", interaction.getTitle());
        values.put("countdown_time", interaction.getCountdownTime());
        values.put("answer_video_path", interaction.getAnswerVideoPath());
        values.put("local_video_answer", interaction.getAnswerVideoFile());
        // The status is stored in its string form, and the column's INTEGER affinity turns a
        // numeric string such as "1" back into an integer.
        values.put("completed", String.valueOf(interaction.getCompletionStatus()));
        values.put("answer_video_id", interaction.getAnswerVideoId());
        values.put("subtype", interaction.getSubtype());
        values.put("raw_title", interaction.getRawTitle());
        values.put("max_answer_size", interaction.getMaxTextAnswerSize());
        values.put("remain_time", interaction.getRemainingTime());
        values.put("answer_text", interaction.getAnswerText());
        values.put("start_time", interaction.getTimestamp());
        db.insert("t_interaction", null, values);
        try { db.close(); } catch (Exception e) { Log.e("Candidate", e.getMessage()); }
    }

    /**
     * Deletes every interaction of the given interview, whatever its status; rows of other
     * interviews are untouched.
     */
    public void deleteByInterview(String idInterview, CandidateDatabaseHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("t_interaction",
                "idInterview = ?",
                new String[]{idInterview});
        try { db.close(); } catch (Exception e) { Log.e("Candidate", e.getMessage()); }
    }

    /**
     * Setting completed to 1 removes the row from the pending query, which filters on completed =
     * 0.
     */
    public void markCompleted(String idInterview, String idInteraction,
                              CandidateDatabaseHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("completed", 1);
        db.update("t_interaction", cv,
                "idInterview = ? AND idInteraction = ?",
                new String[]{idInterview, idInteraction});
        try { db.close(); } catch (Exception e) { Log.e("Candidate", e.getMessage()); }
    }

    /**
     * Overwrites every data column of the row matched by interviewId and the interaction's own id.
     * The key columns and _id are not written, so this cannot move a row to another interview.
     */
    public void updateInteraction(InterviewQuestion interaction, String interviewId,
                                   CandidateDatabaseHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("type", interaction.getType());
        values.put("video_path", interaction.getVideoPath());
        values.put("max_time", interaction.getMaxAnswerTime());
        values.put("text", interaction.getTitle());
        values.put("countdown_time", interaction.getCountdownTime());
        values.put("answer_video_path", interaction.getAnswerVideoPath());
        values.put("local_video_answer", interaction.getAnswerVideoFile());
        values.put("completed", interaction.getCompletionStatus());
        values.put("answer_video_id", interaction.getAnswerVideoId());
        values.put("subtype", interaction.getSubtype());
        values.put("raw_title", interaction.getRawTitle());
        values.put("max_answer_size", interaction.getMaxTextAnswerSize());
        values.put("remain_time", interaction.getRemainingTime());
        values.put("answer_text", interaction.getAnswerText());
        values.put("start_time", interaction.getTimestamp());
        db.update("t_interaction", values,
                "idInterview = ? AND idInteraction = ?",
                new String[]{interviewId, interaction.getId()});
        try { db.close(); } catch (Exception e) { Log.e("Candidate", e.getMessage()); }
    }

    /** Marca la interacción como abortada (completed = 5). */
    public void markAborted(String idInterview, String idInteraction,
                            CandidateDatabaseHelper dbHelper) {
        // Any value other than 0 keeps getNextPendingInteraction from returning this row again.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("completed", 5);
        db.update("t_interaction", cv,
                "idInterview = ? AND idInteraction = ?",
                new String[]{idInterview, idInteraction});
        try { db.close(); } catch (Exception e) { Log.e("Candidate", e.getMessage()); }
    }

    /**
     * Uses the same column mapping as queryInteractions, but binds the id as a parameter and adds
     * no filter or ordering. It returns every row of the interview in the order SQLite yields
     * them.
     */
    public ArrayList<InterviewQuestion> queryByInterview(String idInterview,
                                                          CandidateDatabaseHelper dbHelper) {
        ArrayList<InterviewQuestion> list = new ArrayList<>();
        String selectQuery = "SELECT  type,idInterview,idInteraction,video_path,max_time,text,countdown_time,answer_video_path,local_video_answer,completed,answer_video_id,subtype,raw_title,max_answer_size,remain_time,answer_text,start_time  FROM t_interaction WHERE idInterview = ?";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{idInterview});
        if (cursor.moveToFirst()) {
            do {
                InterviewQuestion interaction = new InterviewQuestion();
                interaction.setType(cursor.getString(0));
                interaction.setId(cursor.getString(2));
                interaction.setVideoPath(cursor.getString(3));
                interaction.setMaxAnswerTime(cursor.getInt(4));
                interaction.setTitle(cursor.getString(5));
                interaction.setCountdownTime(cursor.getInt(6));
                interaction.setAnswerVideoPath(cursor.getString(7));
                interaction.setAnswerVideoFile(cursor.getString(8));
                interaction.setCompletionStatus(cursor.getInt(9));
                interaction.setAnswerVideoId(cursor.getString(10));
                interaction.setSubtype(cursor.getString(11));
                interaction.setRawTitle(cursor.getString(12));
                interaction.setMaxTextAnswerSize(cursor.getInt(13));
                interaction.setRemainingTime(cursor.getInt(14));
                interaction.setAnswerText(cursor.getString(15));
                interaction.setTimestamp(cursor.getLong(16));
                list.add(interaction);
            } while (cursor.moveToNext());
        }
        // Only the cursor is closed here, and the database obtained above stays open.
        try { cursor.close(); } catch (Exception e) { Log.e("Candidate", e.getMessage()); }
        return list;
    }
}
