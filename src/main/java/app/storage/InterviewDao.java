/*
 * Stores Interview objects in the SQLite table t_interview and reads them back through a
 * CandidateDatabaseHelper passed to each call. Every method opens a writable database from that
 * helper, runs one statement, then closes the database and swallows any exception from the close.
 * Fifteen columns are mapped: id, status, title, organization name, logo, logo icon, color, email,
 * silhouette, environment, the four counters and estimatedDuration. Other Interview fields are
 * neither saved nor restored. insert writes all fifteen, update writes the fourteen non-key
 * columns matched on idInterview, and query maps each row back by column position.
 */
package app.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.model.Interview;

public class InterviewDao {

    public InterviewDao() {
    }

    /**
     * interviewId is bound to the ? placeholder. The count of deleted rows is discarded, so
     * deleting an id that is not stored has no visible effect.
     */
    public void deleteById(String interviewId, CandidateDatabaseHelper helper){
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("t_interview", "idInterview = ?", new String[]{interviewId});
        try {db.close();} catch (Exception e){}
    }

    /**
     * where is appended after "WHERE ", and orderBy is appended exactly as given, so it must carry
     * its own ORDER BY keyword. A null value skips that part. Example: where "status = 1" with
     * orderBy "ORDER BY interview_title" yields ... FROM t_interview WHERE status = 1 ORDER BY
     * interview_title.
     */
    public List<Interview> query(String where, String orderBy, CandidateDatabaseHelper databaseHelper){
        List<Interview> interviews = new ArrayList<>();
        String sql = "SELECT " +
                " " + "idInterview" + "," +
                "status" + "," +
                "interview_title" + "," +
                "organization_name" + "," +
                "organization_logo_path" + "," +
                "organization_logo_icon" + "," +
                "organization_color" + "," +
                "interview_email" + "," +
                "silhouette" + "," +
                "environment" + "," +
                "interactions" + "," +
                "interactions_completed" + "," +
                "questions" + "," +
                "questions_completed" + "," +
                "estimatedDuration" +
                " " +
                " FROM " + "t_interview" + " ";

        if (where != null)
            sql = sql + "WHERE " + where;

        if (orderBy != null)
            sql = sql + " " + orderBy;

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        // An empty result makes moveToFirst return false, and the method returns an empty list.
        // Indices 0 to 14 follow the SELECT list above, so reordering that list without changing
        // these indices sends values to the wrong setters.
        if (cursor.moveToFirst()){
            do{
                // Fields outside the SELECT, such as the relation strings, language, started,
                // finished and documents, keep their defaults of null, false or zero.
                Interview interview = new Interview();
                interview.setId(cursor.getString(0));
                interview.setStatus(cursor.getInt(1));
                interview.setTitle(cursor.getString(2));
                interview.setOrganizationName(cursor.getString(3));
                interview.setLogo(cursor.getString(4));
                interview.setLogoIcon(cursor.getString(5));
                interview.setOrganizationColor(cursor.getString(6));
                interview.setIntervieweeEmail(cursor.getString(7));
                interview.setSilhouette(cursor.getString(8));
                interview.setEnvironment(cursor.getString(9));
                interview.setInteractions(cursor.getInt(10));
                interview.setInteractionsCompleted(cursor.getInt(11));
                interview.setQuestions(cursor.getInt(12));
                interview.setQuestionsCompleted(cursor.getInt(13));
                interview.setEstimatedDuration(cursor.getInt(14));
                interviews.add(interview);
            } while (cursor.moveToNext());
        }

        // All rows have been copied into plain Interview objects by now, so the returned list does
        // not depend on the cursor or database staying open.
        try {db.close();} catch (Exception e){}
        try {cursor.close();} catch (Exception e){}

        return interviews;

    }

    /**
     * The row id, or -1 on failure, that db.insert returns is not passed back to the caller.
     */
    public void insert(Interview interview, CandidateDatabaseHelper helper){
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("idInterview", interview.getId());
        values.put("status", interview.getStatus());
        values.put("interview_title", interview.getTitle());
        values.put("organization_name", interview.getOrganizationName());
        values.put("organization_logo_path", interview.getLogo());
        values.put("organization_logo_icon", interview.getLogoIcon());
        values.put("organization_color", interview.getOrganizationColor());
        values.put("interview_email", interview.getIntervieweeEmail());
        values.put("silhouette", interview.getSilhouette());
        values.put("environment", interview.getEnvironment());
        values.put("interactions", interview.getInteractions());
        values.put("interactions_completed", interview.getInteractionsCompleted());
        values.put("questions", interview.getQuestions());
        values.put("questions_completed", interview.getQuestionsCompleted());
        values.put("estimatedDuration", interview.getEstimatedDuration());

        db.insert("t_interview", null, values);
        try {db.close();} catch (Exception e){}
    }

    /**
     * Returns the number of rows whose idInterview matched, so 0 means no stored interview has
     * that id; the idInterview column itself is never rewritten.
     */
    public int update(Interview interview, CandidateDatabaseHelper helper){
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("status", interview.getStatus());
        values.put("interview_title", interview.getTitle());
        values.put("organization_name", interview.getOrganizationName());
        values.put("organization_logo_path", interview.getLogo());
        values.put("organization_logo_icon", interview.getLogoIcon());
        values.put("organization_color", interview.getOrganizationColor());
        values.put("interview_email", interview.getIntervieweeEmail());
        values.put("silhouette", interview.getSilhouette());
        values.put("environment", interview.getEnvironment());
        values.put("interactions", interview.getInteractions());
        values.put("interactions_completed", interview.getInteractionsCompleted());
        values.put("questions", interview.getQuestions());
        values.put("questions_completed", interview.getQuestionsCompleted());
        values.put("estimatedDuration", interview.getEstimatedDuration());

        int updated = db.update("t_interview", values, "idInterview = ?", new String[]{interview.getId()});

        try {db.close();} catch (Exception e){}
        return updated;
    }

}
