/*
 * A ManagerError whose message is also a public field.
 */
package unnamed;

public final class InternalStateError extends ManagerError {
    public final String message;

    public InternalStateError(String message) {
        super(message);
        this.message = message;
    }
}
