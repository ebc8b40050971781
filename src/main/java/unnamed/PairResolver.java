/*
 * Maps a raw key/value pair to a resolved key and, separately, a resolved value.
 */
package unnamed;

public interface PairResolver {

    String resolveKey(String rawKey, String rawValue);

    String resolveValue(String rawKey, String rawValue);
}
