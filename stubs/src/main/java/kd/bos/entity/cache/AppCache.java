// Stand-in for the host runtime's AppCache: one in-memory map per name.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Static maps, never cleared, keep values across every caller.
 */
public class AppCache {
    private static final Map<String, Map<String, Object>> CACHES = new HashMap<>();

    public static IAppCache get(String name) {
        Map<String, Object> values = CACHES.computeIfAbsent(name, k -> new HashMap<>());
        return new IAppCache() {
            @Override
            public void put(String key, Object value) {
                values.put(key, value);
            }

            @Override
            public Object get(String key) {
                return values.get(key);
            }
        };
    }
}
