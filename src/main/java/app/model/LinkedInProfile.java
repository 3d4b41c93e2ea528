package app.model;

public class LinkedInProfile {

    private String profileUrl;

    public LinkedInProfile(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    /**
     * profileUrl is concatenated unchanged; a null URL gives the text null.
     */
    public String toJson(){
        String json = "{" +
                "\"linked_in_profile_url\":\"" + this.profileUrl + "\"" +
                "}";
        return json;
    }
}
