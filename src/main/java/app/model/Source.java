package app.model;

/**
 * The href of a document's source object, filled by Gson.
 */
public class Source {

    private String href;

    public String getHref() {
        return href;
    }

    // Always throws a NullPointerException.
    public Resource getResource() {
        throw null;
    }

}
