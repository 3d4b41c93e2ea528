/*
 * Wraps a profile URL string and renders it as a one-field JSON object under the key
 * linked_in_profile_url.
 */
package app.model;

import org.json.JSONObject;

public class LinkedInProfile {

    private String profileUrl;

    public LinkedInProfile(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    /**
     * profileUrl is quoted as a JSON string.
     */
    public String toJson(){
        return "{" +
                "\"linked_in_profile_url\":" + JSONObject.quote(this.profileUrl) +
                "}";
    }
}
