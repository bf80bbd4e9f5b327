/*
 * A ManagerError that also exposes its message as a field.
 */
package unnamed;

public final class InvalidStateError extends ManagerError {
    public final String message;

    public InvalidStateError(String message) {
        super(message);
        this.message = message;
    }
}
