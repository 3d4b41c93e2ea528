/*
 * Coordinates interview storage through one shared instance. It reads and writes interview and
 * interaction rows through InterviewDao and InteractionDao, and it deletes the video and logo
 * files those rows point to. Every method takes the CandidateDatabaseHelper from the caller
 * instead of holding one. Cleanup first reads an interview's interactions to learn their file
 * paths, deletes those files, and only then removes the rows; removing the interview row is
 * optional.
 */
package app.storage;

import app.model.Interview;
import app.model.InterviewQuestion;
import app.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CandidateManager {
    private static CandidateManager instance;

    protected CandidateManager() {
    }

    public static CandidateManager getInstance() {
        if (instance == null) {
            instance = new CandidateManager();
        }
        return instance;
    }

    /**
     * Returns the text after the last '/', so "media/q1/answer.mp4" gives "answer.mp4" and a path
     * without '/' comes back whole. Because split drops trailing empty strings, "media/q1/" gives
     * "q1". The path must not be null.
     */
    public String getFileName(String videoPath) {
        String[] parts = videoPath.split("/");
        return parts[parts.length - 1];
    }

    public ArrayList<InterviewQuestion> getInteractions(String idInterview, CandidateDatabaseHelper dbHelper) {
        return new InteractionDao().queryByInterview(idInterview, dbHelper);
    }

    public void saveInterview(Interview interview, CandidateDatabaseHelper dbHelper) {
        new InterviewDao().update(interview, dbHelper);
    }

    public void saveInteraction(String interviewId, InterviewQuestion interaction, CandidateDatabaseHelper dbHelper) {
        new InteractionDao().updateInteraction(interaction, interviewId, dbHelper);
    }

    /**
     * Joins base and file by plain concatenation, so a directory base needs its trailing
     * separator. The file is deleted only if it passes isInsideBase and exists, and the result of
     * delete is ignored.
     */
    public void deleteFile(String base, String file)
    {
        File f = new File(base + file);
        if (!isInsideBase(base, f))
        {
            return;
        }
        if (f.exists())
        {
            f.delete();
        }
    }

    /**
     * A null or empty base skips the check and allows any path. Otherwise both paths are made
     * canonical. With a trailing separator on base, the target must lie under basePath plus a
     * separator: base "/v/" accepts "/v/a.mp4" but not "/v/" itself. Without one, the target only
     * needs to start with basePath and differ from it. An IOException blocks the deletion.
     */
    private boolean isInsideBase(String base, File f) {
        if (base == null || base.isEmpty()) {
            return true;
        }
        try {
            String basePath = new File(base).getCanonicalPath();
            String target = f.getCanonicalPath();
            if (base.endsWith("/") || base.endsWith(File.separator)) {
                return target.startsWith(basePath + File.separator);
            }
            return target.startsWith(basePath) && !target.equals(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    public void markInteractionCompleted(String interviewId, String interactionId, CandidateDatabaseHelper dbHelper) {
        new InteractionDao().markCompleted(interviewId, interactionId, dbHelper);
    }

    public void cleanUpInterviewFiles(String interviewId, String basePath, CandidateDatabaseHelper dbHelper, boolean keepInterview, String deviceId)
    {
        // The rows are read before deleteByInterview runs, because the file names come from their
        // columns.
        ArrayList<InterviewQuestion> interactions = getInteractions(interviewId, dbHelper);

        InteractionDao interactionDao = new InteractionDao();
        for (InterviewQuestion interaction : interactions) {
            switch (interaction.getType()) {
                case "question":
                    // Only the last path segment is used, so the file is looked for directly under
                    // basePath.
                    deleteFile(basePath, getFileName(interaction.getAnswerVideoPath()));
                    if (interaction.getVideoPath() != null) {
                        deleteFile(basePath, getFileName(interaction.getVideoPath()));
                    }
                    break;
                case "transition":
                    // Uses the first path segment containing ".mp4", so "/cdn/intro.mp4" gives
                    // "intro.mp4".
                    deleteFile(basePath, findPathSegment(interaction.getVideoPath(), ".mp4"));
                    break;
                case "promotional_video":
                    // The whole stored path is appended to basePath, and this happens only when
                    // AppUtils.extractYoutubeId returns a blank string for it.
                    if(AppUtils.extractYoutubeId(interaction.getVideoPath()).trim().length() == 0) {
                        deleteFile(basePath, interaction.getVideoPath());
                    }
                default:
                    // other interaction types: nothing to delete
                    break;
            }
        }
        interactionDao.deleteByInterview(interviewId, dbHelper);

        if (!keepInterview)
        {
            InterviewDao interviewDao = new InterviewDao();
            Interview recruiterInterview = getInterview(interviewId, dbHelper);
            if (recruiterInterview != null) {
                // Logo paths are passed with an empty base, so isInsideBase lets them through
                // without a containment check.
                deleteFile("", recruiterInterview.getLogo());
                deleteFile("", recruiterInterview.getLogoIcon());

                // vídeos locales y de práctica
                deleteFile(basePath, "myvideo.mp4");
                // Each practice file is removed under two names; the second name is the one built
                // when deviceId is empty.
                deleteFile(basePath, "practice_interview_01_" + deviceId + ".mp4");
                deleteFile(basePath, "practice_interview_01_.mp4");
                deleteFile(basePath, "practice_interview_02_" + deviceId + ".mp4");
                deleteFile(basePath, "practice_interview_02_.mp4");

                // Delete Interview
                interviewDao.deleteById(interviewId, dbHelper);
            }
        }

    }

    public InterviewQuestion getInteraction(String idInterview, String idInteraction, CandidateDatabaseHelper dbHelper)
    {
        // Single quotes in the id are doubled before it is embedded, and a null id becomes the
        // text "null". The loop returns the first matching row, or null when there is none.
        List<InterviewQuestion> interactions = new InteractionDao().queryInteractions(idInterview,
                "idInteraction = '" + String.valueOf(idInteraction).replace("'", "''") + "'", null, dbHelper);
        for (InterviewQuestion interaction : interactions) {
           return interaction;
        }
        return null;
    }

    public Interview getInterview(String idInterview, CandidateDatabaseHelper dbHelper)
    {
        List<Interview> interviews = new InterviewDao().query(
                "idInterview = '" + String.valueOf(idInterview).replace("'", "''") + "'", null, dbHelper);
        for (Interview interview : interviews) {
            return interview;
        }
        return null;
    }

    public String findPathSegment(String fullPath, String needle) {
        // Returns the first '/'-separated segment that contains needle, or null when no segment
        // does.
        String[] path = fullPath.split("/");
        for (String p : path) {
            if (p.contains(needle)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Retrieves the next uncompleted interaction for the specified interview.
     * @param idInterview   The interview ID.
     * @param dbHelper      The database helper instance.
     * @return              The next uncompleted interaction, or {@code null} if there are no more interactions.
     */
    public InterviewQuestion getNextPendingInteraction(String idInterview, CandidateDatabaseHelper dbHelper) {
        // Only rows with completed = 0 qualify, so completed (1) and aborted (5) rows are skipped.
        // Ordering by the autoincrement _id returns the earliest inserted pending step.
        List<InterviewQuestion> interactions = new InteractionDao().queryInteractions(idInterview,
                "completed = 0",
                "ORDER BY _id ASC LIMIT 1", dbHelper);
        for (InterviewQuestion interaction : interactions) {
            return interaction;
        }
        return null;
    }

    /**
     * Updates an interaction to indicate that the user aborted the interview.
     * @param idInterview   Interview ID.
     * @param idInteraction Interaction ID.
     * @param dbHelper      Database helper instance.
     */
    public void abortInteraction(String idInterview, String idInteraction, CandidateDatabaseHelper dbHelper) {
        new InteractionDao().markAborted(idInterview, idInteraction, dbHelper);
    }

}
