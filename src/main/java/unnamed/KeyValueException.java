/*
 * Unchecked exception whose message appends the key and value on separate lines, as
 * "msg\nKey=k\nValue=v", with an optional cause.
 */
package unnamed;

public final class KeyValueException extends RuntimeException {
    public KeyValueException(final String msg, final String key, final String value) {
        this(msg, key, value, null);
    }

    public KeyValueException(final String msg, final String key, final String value, final Throwable exception) {
        super(msg + "\nKey=" + key + "\nValue=" + value , exception);
    }
}
