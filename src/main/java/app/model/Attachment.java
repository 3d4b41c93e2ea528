/*
 * Describes a file by name, type, size and location, optionally with a local File, and renders the
 * descriptive fields as a small JSON object. The four-argument constructor fills the local-file
 * fields, and location is set separately through setLocation. Neither source nor file is written
 * by toJson.
 */
package app.model;

import org.json.JSONObject;

import java.io.File;

public class Attachment {

    private String filename;
    private String location;
    private long size;
    private Source source;
    private String type;
    private File file;

    public Attachment() {
    }

    /**
     * location and source stay null here, so toJson writes "location":null until setLocation is
     * called.
     */
    public Attachment(String filename, String type, long size, File file) {
        this.size = size;
        this.type = type;
        this.filename = filename;
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getFilename() {
        return filename;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLocation() {
        return location;
    }

    public String getType() {
        return type;
    }

    public Source getSource() {
        return source;
    }

    /**
     * Values are quoted as JSON strings and size is quoted too, so size 2048 gives "size":"2048";
     * a null value gives JSON null.
     */
    public String toJson() {
        return "{" +
                "\"size\":\"" + this.size + "\", " +
                "\"type\":" + quote(this.type) + ", " +
                "\"filename\":" + quote(this.filename) + ", " +
                "\"location\":" + quote(this.location) +
                "}";
    }

    /**
     * Null is caught first so it becomes a bare JSON null; other values go through
     * JSONObject.quote, which escapes quotes and backslashes, so a"b.txt becomes "a\"b.txt".
     */
    private static String quote(String value) {
        return value == null ? "null" : JSONObject.quote(value);
    }
}
