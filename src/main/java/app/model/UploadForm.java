/*
 * Parses a JSON form object into an upload URL taken from "href" and a map of string inputs copied
 * from its "inputs" object. getUploadKey reads the "key" input, and getFields returns the whole
 * map itself.
 */
package app.model;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadForm {

    private HashMap<String, String> inputs;
    private String uploadUrl;

    public UploadForm(JSONObject form) throws JSONException {
        // Both getString and getJSONObject throw JSONException when their key is missing, so a
        // form without "href" or "inputs" cannot be built.
        this.uploadUrl = form.getString("href");
        this.inputs = new HashMap<>();
        JSONObject jsonInputs = form.getJSONObject("inputs");
        Iterator<String> iterator = jsonInputs.keys();
        while (iterator.hasNext()){
            String key = iterator.next();
            this.inputs.put(key, jsonInputs.getString(key));
        }
    }
    public String getUploadKey(){
        // Null when the inputs object had no "key" entry.
        return inputs.get("key");
    }

    public HashMap<String, String> getFields() {
        return inputs;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }
}
