/*
 * Holds one interview's state as plain fields: id, status, title, organization branding, progress
 * counters, relation strings, language, start and finish flags, estimated duration and a list of
 * document strings. It also moves that state between Android components as a Parcelable. Values
 * arrive either through the setters (InterviewDao fills them from the t_interview table) or
 * through the Parcel constructor, which CREATOR invokes. writeToParcel and the Parcel constructor
 * must walk the fields in the same order, because a parcel is a positional stream with no field
 * names. toString prints a labelled multi-line summary that leaves out id, status, silhouette,
 * environment, started, finished and documents.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Interview implements Parcelable {

    private String id;
    /**
     * A plain int code, stored and read as an integer column by InterviewDao; its values are not
     * interpreted anywhere in this class.
     */
    private int status;
    private String title;
    private String organizationName;
    private String logo;
    private String logoIcon;
    private String organizationColor;
    private String intervieweeEmail;
    private String silhouette;
    private String environment;
    /**
     * interactions and questions are totals paired with their *Completed counters; nothing here
     * keeps a completed count at or below its total.
     */
    private int interactions;
    private int interactionsCompleted;
    private int questions;
    private int questionsCompleted;
    /**
     * The *Rel strings, language and multipleDocsRel are parcelled, but InterviewDao neither saves
     * nor loads them, so they come back null after a database round trip.
     */
    private String interactionsRel;
    private String practiceRel;
    private String language;
    private String multipleDocsRel;
    /**
     * started and finished travel in the parcel as the ints 1 and 0, and InterviewDao does not
     * persist them.
     */
    private boolean started;
    private boolean finished;
    private int estimatedDuration;
    /**
     * Stays null unless setDocuments is called; it is parcelled with writeSerializable, and a null
     * list reads back as null.
     */
    private ArrayList<String> documents = null;

    public Interview() {
    }

    /**
     * Reads in the exact sequence writeToParcel writes. organizationColor comes after the four
     * counters, not beside the other branding fields, because that is its slot in writeToParcel.
     */
    public Interview(Parcel in) {
        id = in.readString();
        status = in.readInt();
        title = in.readString();
        organizationName = in.readString();
        logo = in.readString();
        logoIcon = in.readString();
        intervieweeEmail = in.readString();
        silhouette = in.readString();
        environment = in.readString();
        interactions = in.readInt();
        interactionsCompleted = in.readInt();
        questions = in.readInt();
        questionsCompleted = in.readInt();
        organizationColor = in.readString();
        interactionsRel = in.readString();
        practiceRel = in.readString();
        language = in.readString();
        multipleDocsRel = in.readString();
        started = in.readInt() != 0;
        // The Serializable read back is cast to ArrayList<String>, so a stream holding anything
        // other than an ArrayList fails here with ClassCastException.
        documents = (ArrayList<String>) in.readSerializable();
        // Any nonzero int is taken as true, matching the 1/0 that writeToParcel stores.
        finished = in.readInt() != 0;
        estimatedDuration = in.readInt();
    }

    /**
     * Android's Parcelable contract finds this static field by the name CREATOR and uses it to
     * rebuild single Interview objects and arrays of them.
     */
    public static final Creator<Interview> CREATOR = new Creator<Interview>() {
        @Override
        public Interview createFromParcel(Parcel in) {
            return new Interview(in);
        }

        @Override
        public Interview[] newArray(int size) {
            return new Interview[size];
        }
    };

    /**
     * Returns the held list itself, so a caller's changes show up in this Interview; it may be
     * null.
     */
    public ArrayList<String> getDocuments() {
        return documents;
    }

    public void setEstimatedDuration(int estimatedDuration) {
        this.estimatedDuration = estimatedDuration;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public void setDocuments(ArrayList<String> documents) {
        this.documents = documents;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setInteractions(int interactions) {
        this.interactions = interactions;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public int getEstimatedDuration() {
        return estimatedDuration;
    }

    public void setInteractionsCompleted(int interactionsCompleted) {
        this.interactionsCompleted = interactionsCompleted;
    }

    public void setInteractionsRel(String interactionsRel) {
        this.interactionsRel = interactionsRel;
    }

    public String getId() {
        return id;
    }

    public void setQuestions(int questions) {
        this.questions = questions;
    }

    public void setIntervieweeEmail(String intervieweeEmail) {
        this.intervieweeEmail = intervieweeEmail;
    }

    /**
     * Returning 0 declares that the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public int getInteractions() {
        return interactions;
    }

    public void setQuestionsCompleted(int questionsCompleted) {
        this.questionsCompleted = questionsCompleted;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getInteractionsCompleted() {
        return interactionsCompleted;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMultipleDocsRel(String multipleDocsRel) {
        this.multipleDocsRel = multipleDocsRel;
    }

    public void setOrganizationColor(String organizationColor) {
        this.organizationColor = organizationColor;
    }

    public String getInteractionsRel() {
        return interactionsRel;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getIntervieweeEmail() {
        return intervieweeEmail;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setLogoIcon(String logoIcon) {
        this.logoIcon = logoIcon;
    }

    public String getTitle() {
        return title;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public String getMultipleDocsRel() {
        return multipleDocsRel;
    }

    public void setPracticeRel(String practiceRel) {
        this.practiceRel = practiceRel;
    }

    public String getOrganizationColor() {
        return organizationColor;
    }

    public void setSilhouette(String silhouette) {
        this.silhouette = silhouette;
    }

    public String getLanguage() {
        return language;
    }

    public String getLogo() {
        return logo;
    }

    public String getLogoIcon() {
        return logoIcon;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public String getPracticeRel() {
        return practiceRel;
    }

    public int getQuestions() {
        return questions;
    }

    public int getQuestionsCompleted() {
        return questionsCompleted;
    }

    public String getSilhouette() {
        return silhouette;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // Labels are padded to one width so the values line up in a column.
        return "interactions_completed: " + this.getInteractionsCompleted() + "\n" +
                "interactions_total   : " + this.getInteractions() + "\n" +
                "interview_title      : " + this.getTitle() + "\n" +
                "organization_name    : " + this.getOrganizationName() + "\n" +
                "interviewee_email    : " + this.getIntervieweeEmail() + "\n" +
                "organization_color   : " + this.getOrganizationColor() + "\n" +
                "logo                 : " + this.getLogo() + "\n" +
                "logo_icon            : " + this.getLogoIcon() + "\n" +
                "questions            : " + this.getQuestions() + "\n" +
                "completed            : " + this.getQuestionsCompleted() + "\n" +
                "interactions Rel     : " + this.getInteractionsRel() + "\n" +
                "practice Rel         : " + this.getPracticeRel() + "\n" +
                "language             : " + this.getLanguage() + "\n" +
                "multipleDocsRel      : " + this.getMultipleDocsRel() + "\n" +
                "estimatedDuration    : " + this.getEstimatedDuration();
    }

    /**
     * Write order is the parcel's only schema. A new field must go in at the same position here
     * and in the Parcel constructor, or every later field is read from the wrong slot.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(status);
        dest.writeString(title);
        dest.writeString(organizationName);
        dest.writeString(logo);
        dest.writeString(logoIcon);
        dest.writeString(intervieweeEmail);
        dest.writeString(silhouette);
        dest.writeString(environment);
        dest.writeInt(interactions);
        dest.writeInt(interactionsCompleted);
        dest.writeInt(questions);
        dest.writeInt(questionsCompleted);
        dest.writeString(organizationColor);
        dest.writeString(interactionsRel);
        dest.writeString(practiceRel);
        dest.writeString(language);
        dest.writeString(multipleDocsRel);
        // Booleans are written as 1 or 0 because the constructor reads them back with readInt.
        dest.writeInt(started ? 1 : 0);
        dest.writeSerializable(documents);
        dest.writeInt(finished ? 1 : 0);
        dest.writeInt(estimatedDuration);
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isFinished() {
        return finished;
    }
}
