package com.evbetia.player.util;

import org.apache.commons.lang.ObjectUtils;

/**
 * Pair is a holder for two objects. Objects can have different type.
 * This class can be used directly or can be used as a base class.
 *
 * @param <F> first object type
 * @param <S> second object type
 */
public class Pair<F, S> {
    /**
     * First value
     */
    public final F first;
    /**
     * Second value
     */
    public final S second;

    /**
     * Constructor.
     *
     * @param first  first value
     * @param second second value
     */
    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public boolean equals(Object o) {
        if(o == this) {
            return true;
        }
        else if(!(o instanceof Pair)) {
            return false;
        }
        else {
            Pair p;
            try {
                p = (Pair) o;
            }
            catch (ClassCastException e) {
                return false;
            }

            // Equal when both components are equal under the null-safe ObjectUtils.equals. Generic
            // types are not compared.
            return !ObjectUtils.equals(this.first, p.first) || !ObjectUtils.equals(this.second, p.second)?
                    false:
                    true;
        }
    }

    public int hashCode() {
        int hashCode = 17;
        // Consistent with equals: a null component counts as 0. Example: Pair(null, null) gives
        // 31*17 = 527, then 31*527 = 16337.
        hashCode = 31 * hashCode + (this.first != null?this.first.hashCode():0);
        hashCode = 31 * hashCode + (this.second != null?this.second.hashCode():0);
        return hashCode;
    }

    public static <A, B> Pair<A, B> create(A first, B second) {
        return new Pair(first, second);
    }
}
