package com.soltevo.wfa.common;

/**
 * {@code DatabaseLockException} will be thrown when we ware unable to acquire a database lock, since it is already held by another instance.
 */
public class DatabaseLockException extends WfaException {
    /**
     * Constructs a {@code DatabaseLockException} with the specified detail message.
     * 
     * @param message
     */
    public DatabaseLockException(String message) {
        super(message);
    }

    @Override
    public String toString() {
        // Replaces Throwable.toString with the simple class name and the message. The cause and
        // the stack trace are not included.
        StringBuilder bl = new StringBuilder();
        bl.append(getClass().getSimpleName()).append("{");
        bl.append("Message: ").append(getMessage()).append(", ");
        return bl.toString();
    }
}
