/*
 * Unchecked exception that carries a message and, with the second constructor, the underlying
 * cause.
 */
package oracle.pgx.api.exceptions;

public class PgxSparkRuntimeException extends RuntimeException {
    public PgxSparkRuntimeException(String message) {
        super(message);
    }

    public PgxSparkRuntimeException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
