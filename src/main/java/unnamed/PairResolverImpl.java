package unnamed;

/**
 * STAND-IN: the real resolver turns hidden strings into plain ones; it is not part of this
 * project. This stand-in decodes nothing: both methods hand back the raw value unchanged, so a
 * stored proxy password is used as stored and none stored gives "".
 */
public class PairResolverImpl implements PairResolver {

    public PairResolverImpl(String seed) {
    }

    @Override
    public String resolveKey(String rawKey, String rawValue) {
        return rawValue;
    }

    @Override
    public String resolveValue(String rawKey, String rawValue) {
        return rawValue;
    }
}
