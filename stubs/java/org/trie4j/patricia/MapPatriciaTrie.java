// Stand-in for the trie4j library, which is not served to this build.
// A map from strings to values that answers the value of the longest inserted key that is a
// prefix of a given string. Kept as a HashMap: the longest prefix is found by trying the
// prefixes of the string from the longest down.
package org.trie4j.patricia;

import java.util.HashMap;

public class MapPatriciaTrie<T> {
    private final HashMap<String, T> values = new HashMap<String, T>();

    public void insert(String key, T value) {
        values.put(key, value);
    }

    /** @return the value of the longest inserted key that starts the text, or null when none does */
    public T lookupMaxPrefixValue(String text) {
        for (int end = text.length(); end >= 0; end--) {
            String prefix = text.substring(0, end);
            if (values.containsKey(prefix)) {
                return values.get(prefix);
            }
        }
        return null;
    }
}
