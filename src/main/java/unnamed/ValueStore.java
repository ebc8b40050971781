/*
 * Holds a per-instance map from string keys to object values; the HashMap is unsynchronized.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValueStore {

    private static final Logger log = LoggerFactory.getLogger(ValueStore.class);

    private Map<String,Object> cache = new HashMap<String,Object>();

}
