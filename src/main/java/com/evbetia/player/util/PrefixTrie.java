package com.evbetia.player.util;

import java.util.Map;

import org.trie4j.patricia.MapPatriciaTrie;

/**
 * Use this prefix tree implementation when you need to find longest prefix
 */
public class PrefixTrie<T> {
    MapPatriciaTrie<T> prefixTree = new MapPatriciaTrie<T>();

    /**
     * Contents are fixed after construction; keys are inserted in the map's iteration order.
     */
    public PrefixTrie(Map<String, T> values){
        for(Map.Entry<String, T> entry : values.entrySet()) {
            prefixTree.insert(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Find longest prefix
     * @param path string to match
     * @return value for found longest prefix or null in case of nothing found
     */
    public T maxPrefix(String path) {
        // With keys "/a" and "/a/b", the path "/a/b/c" yields the value for "/a/b".
        return prefixTree.lookupMaxPrefixValue(path);
    }
}
