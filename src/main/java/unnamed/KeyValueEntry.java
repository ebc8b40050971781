/*
 * Package-private pair whose key and value references are fixed at construction.
 */
package unnamed;

final class KeyValueEntry {

    final String key;
    final Object value;

    KeyValueEntry(final String key, final Object value) {
        this.key = key;
        this.value = value;
    }
}
