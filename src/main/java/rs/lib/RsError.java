/*
 * An immutable error made of an id and a message, whose toString gives "RsError(id, message)".
 */
package rs.lib;

public class RsError {
    public final String id;
    public final String message;

    public RsError(String id, String message) {
        this.id = id;
        this.message = message;
    }

    @Override
    public String toString() {
        return "RsError(" + id + ", " + message + ")";
    }
}
