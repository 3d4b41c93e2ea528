/*
 * Checked exception that carries a title next to its message; toString joins them with a space, so
 * title "Error" and message "Failed" give "Error Failed".
 */
package app.util;

public class TicketException extends Exception{

    private String title;

    public TicketException(String message, String title) {
        super(message);
        this.setTitle(title);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return this.getTitle() + " " + this.getMessage();
    }
}
