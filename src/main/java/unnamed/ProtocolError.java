/*
 * Checked exception carrying a protocol failure's message, also kept in a public field.
 */
package unnamed;

public final class ProtocolError extends ManagerError {
    public final String message;

    public ProtocolError(String message) {
        super(message);
        this.message = message;
    }
}
