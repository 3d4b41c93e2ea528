/*
 * Holds one interview question's definition (type, subtype, titles, time and text limits,
 * countdown, video path and URL) alongside the answer state (text, answer video id, path and file,
 * completion status, remaining time and timestamp) and the form an answer is uploaded to. The
 * constructor seeds most fields with defaults through the setters. fromJson then parses an upload
 * form object into an UploadForm and copies that form's "key" input into answerVideoPath. The
 * other fields are filled through individual setters, and setUrl parses its string into a
 * java.net.URL.
 */
package app.model;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class InterviewQuestion {

    private String type;
    private String id;
    private String subtype;
    private String title;
    private String rawTitle;
    private int maxAnswerTime;
    private int maxTextAnswerSize;
    private int countdownTime;
    private String answerVideoId;
    private String answerVideoPath;
    private String videoPath;
    private String answerVideoFile;
    private URL url;
    private UploadForm uploadTarget;
    private long timestamp;
    private int remainingTime;
    private int completionStatus;
    private String answerText;

    /**
     * Defaults are empty strings for title, raw title, answer text, answer video id and answer
     * file, and null for type, id, subtype and video path. Times, status and timestamp are zero,
     * while maxTextAnswerSize is -1 rather than 0. url, uploadTarget and answerVideoPath are not
     * set here and stay null.
     */
    public InterviewQuestion() {
        this.setType(null);
        this.setId(null);
        this.setMaxAnswerTime(0);
        this.setTitle("");
        this.setCountdownTime(0);
        this.setAnswerVideoId("");
        this.setVideoPath(null);
        this.setAnswerVideoFile("");
        this.setCompletionStatus(0);
        this.setAnswerVideoId("");
        this.setSubtype(null);
        this.setMaxTextAnswerSize(-1);
        this.setRawTitle("");
        this.setRemainingTime(0);
        this.setAnswerText("");
        this.setTimestamp(0);
    }

    public String getAnswerText() {
        return answerText;
    }

    public void setCompletionStatus(int completionStatus) {
        this.completionStatus = completionStatus;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setAnswerText(String answerText) {
        this.answerText = answerText;
    }

    /**
     * data must contain an "href" string and an "inputs" object, or the UploadForm constructor
     * throws JSONException before any field here changes. If inputs has no "key" entry,
     * answerVideoPath becomes null. Example: {"href":"h","inputs":{"key":"k"}} leaves
     * getUploadTarget().getUploadUrl() as "h" and answerVideoPath as "k".
     */
    public void fromJson(JSONObject data) throws JSONException {
        UploadForm uploadForm = new UploadForm(data);
        this.uploadTarget = uploadForm;

        this.setAnswerVideoPath(uploadForm.getUploadKey());
    }

    public String getAnswerVideoId() {
        return answerVideoId;
    }

    public void setCountdownTime(int countdownTime) {
        this.countdownTime = countdownTime;
    }

    public void setAnswerVideoId(String answerVideoId) {
        this.answerVideoId = answerVideoId;
    }

    public String getAnswerVideoPath() {
        return answerVideoPath;
    }

    public void setMaxAnswerTime(int maxAnswerTime) {
        this.maxAnswerTime = maxAnswerTime;
    }

    public void setAnswerVideoPath(String answerVideoPath) {
        this.answerVideoPath = answerVideoPath;
    }

    public int getCompletionStatus() {
        return completionStatus;
    }

    public void setMaxTextAnswerSize(int maxTextAnswerSize) {
        this.maxTextAnswerSize = maxTextAnswerSize;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getCountdownTime() {
        return countdownTime;
    }

    public void setRemainingTime(int remainingTime) {
        this.remainingTime = remainingTime;
    }

    public void setAnswerVideoFile(String answerVideoFile) {
        this.answerVideoFile = answerVideoFile;
    }

    public String getId() {
        return id;
    }

    /**
     * A string that java.net.URL cannot parse, such as one without a scheme, throws
     * MalformedURLException before the assignment, so the previous url is kept.
     */
    public void setUrl(String url) throws MalformedURLException {
        this.url = new URL(url);
    }

    public String getAnswerVideoFile() {
        return answerVideoFile;
    }

    public void setRawTitle(String rawTitle) {
        this.rawTitle = rawTitle;
    }

    public int getMaxAnswerTime() {
        return maxAnswerTime;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public int getMaxTextAnswerSize() {
        return maxTextAnswerSize;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public URL getUrl() {
        return url;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRawTitle() {
        return rawTitle;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public int getRemainingTime() {
        return remainingTime;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getSubtype() {
        return subtype;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    /**
     * Null until fromJson has completed once.
     */
    public UploadForm getUploadTarget() {
        return uploadTarget;
    }

    public String getVideoPath() {
        return videoPath;
    }

    /**
     * Lists only the identity, title, timing and video fields. answerText, completionStatus,
     * timestamp, remainingTime, answerVideoFile, url and uploadTarget are left out.
     */
    @Override
    public String toString() {
        return "\n" +
                "Id:                " + getId() + "\n" +
                "Type:              " + getType() + "\n" +
                "Subtype:           " + getSubtype() + "\n" +
                "Title:             " + getTitle() + "\n" +
                "RawTitle:          " + getRawTitle() + "\n" +
                "MaxAnswerTime:     " + getMaxAnswerTime() + "\n" +
                "MaxTextAnswerSize: " + getMaxTextAnswerSize() + "\n" +
                "CountdownTime:     " + getCountdownTime() + "\n" +
                "AnswerVideoId:     " + getAnswerVideoId() + "\n" +
                "AnswerVideoPath:   " + getAnswerVideoPath() + "\n" +
                "VideoPath:         " + getVideoPath() + "\n";
    }
}
