package app.model;

/**
 * Return type of Source.getResource; has no members.
 */
public class Resource {
}
