/*
 * Reads up to three document names stored under the keys document1 to document3 and returns them
 * as a list, a comma-separated line or an HTML bullet list. The text and HTML forms stop at the
 * first missing key, so document3 is ignored when document2 is absent. The list form skips gaps
 * and keeps later keys.
 */
package app.util;

import android.content.SharedPreferences;

import java.util.ArrayList;

public class DocumentPrefs {

    private android.content.SharedPreferences sharedPref;

    public DocumentPrefs(android.content.SharedPreferences sharedPref) {
        this.sharedPref = sharedPref;
    }

    /**
     * Returns null when document1 is unset; otherwise it appends one bullet per key in order until
     * a key is missing. Example: with only document1 and document3 set, the result holds just the
     * first bullet.
     */
    private String buildHtmlList(SharedPreferences sharedPref) {
        StringBuilder builder = new StringBuilder();
        String documento1 = sharedPref.getString("document1", null);

        if (documento1 == null)
            return null;

        builder.append(toHtmlBullet(documento1));

        String documento2 = sharedPref.getString("document2", null);
        if (documento2 == null)
            return builder.toString();


        builder.append(toHtmlBullet(documento2));

        String documento3 = sharedPref.getString("document3", null);
        if (documento3 == null)
            return builder.toString();

        builder.append(toHtmlBullet(documento3));

        return builder.toString();
    }

    private String toHtmlBullet(String item) {
        // "A" becomes "&#8226; A<br />", a bullet with an HTML line break.
        return "&#8226; " + item + "<br />";
    }

    public ArrayList<String> getDocuments() {
        ArrayList<String> docs = new ArrayList<>();
        String documento1 = sharedPref.getString("document1", null);
    
        if (documento1 != null)
            docs.add(documento1);
    
        String documento2 = sharedPref.getString("document2", null);

        if (documento2 != null)
            docs.add(documento2);
        
        String documento3 = sharedPref.getString("document3", null);

        if (documento3 != null)
            docs.add(documento3);
        
        return docs;
    }

    public String getDocumentsText() {

        StringBuilder builder = new StringBuilder();

        String documento1 = sharedPref.getString("document1", null);

        // No first document gives null, not an empty string; stored values "A" and "B" give "A,
        // B".
        if (documento1 == null)
            return null;

        builder.append(documento1);

        String documento2 = sharedPref.getString("document2", null);

        if (documento2 == null)
            return builder.toString();

        builder.append(", ");
        builder.append(documento2);
        String documento3 = sharedPref.getString("document3", null);

        if (documento3 == null)
            return builder.toString();
        builder.append(", ");
        builder.append(documento3);

        return builder.toString();
    }

    public String getDocumentsHtml() {

        StringBuilder builder = new StringBuilder();

        // buildHtmlList's null becomes an empty string here, so callers of the HTML form never
        // receive null.
        String documentos = buildHtmlList(sharedPref);

        if (documentos != null)
            builder.append(documentos);

        return builder.toString();
    }
}
