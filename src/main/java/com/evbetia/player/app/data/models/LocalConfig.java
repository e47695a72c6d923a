/*
 * Holds three string keys with value semantics. Equality and hash code both cover all three fields
 * through the project's Objects helpers, and toString lists each field by name. The class exposes
 * only getters.
 */
package com.evbetia.player.app.data.models;

import com.evbetia.player.util.Objects;

public class LocalConfig {
    private String screenKey;
    private String parametersKey;
    private String parametersName;

    public String getScreenKey() {
        return screenKey;
    }

    public String getParametersKey() {
        return parametersKey;
    }
    
    public String getParametersName() {
        return parametersName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class comparison means a subclass instance never equals a LocalConfig.
        if (o == null || LocalConfig.class != o.getClass()) return false;

        LocalConfig that = (LocalConfig) o;

        if (
                !Objects.equal(screenKey, that.screenKey) ||
                !Objects.equal(parametersKey, that.parametersKey) ||
                !Objects.equal(parametersName, that.parametersName)
        ) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(screenKey, parametersKey, parametersName);
    }

    @Override
    public String toString() {
        Objects.ToStringHelperWrapper h = Objects.toStringHelper(this);
        h.add("screenKey", screenKey);
        h.add("parametersKey", parametersKey);
        h.add("parametersName", parametersName);
        return h.toString();
    }
}
