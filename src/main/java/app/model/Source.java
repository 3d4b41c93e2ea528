package app.model;

/**
 * Has no fields; getResource is its only member.
 */
public class Source {

    // Always throws a NullPointerException.
    public Resource getResource() {
        throw null;
    }

}
