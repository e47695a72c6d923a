/*
 * Provides shared getter and setter objects that read or write one typed value in any
 * IPropertyStore, plus a table keyed by class for picking a setter at run time. The getters pass a
 * null default, so a missing key reads as null. A setter's setObject converts an arbitrary object
 * to the setter's type before calling the typed put. setValue looks up the setter by a class, or
 * by the class of a hint or of the value, and falls back to the string setter when no entry
 * matches.
 */
package com.evbetia.player.app.store;

import java.util.HashMap;
import java.util.Map;

public class PropertyStoreHelper {

    public interface IPropertyGetter<T> {
        T get(IPropertyStore store, String key);
    }

    public interface IPropertySetter<T> {
        void set(IPropertyStore store, String key, T val);
        /**
         * Takes an untyped value and converts it to T before storing it.
         */
        void setObject(IPropertyStore store, String key, Object val);
    }

    public static final IPropertyGetter<String> STRING_GETTER = new IPropertyGetter<String>() {
        @Override
        public String get(IPropertyStore store, String key) {
            return store.getString(key, null);
        }
    };
    public static final IPropertyGetter<Boolean> BOOL_GETTER = new IPropertyGetter<Boolean>() {
        @Override
        public Boolean get(IPropertyStore store, String key) {
            return store.getBoolean(key, null);
        }

    };
    public static final IPropertyGetter<Long> LONG_GETTER = new IPropertyGetter<Long>() {
        @Override
        public Long get(IPropertyStore store, String key) {
            return store.getLong(key, null);
        }
    };
    public static final IPropertyGetter<Float> FLOAT_GETTER = new IPropertyGetter<Float>() {
        @Override
        public Float get(IPropertyStore store, String key) {
            return store.getFloat(key, null);
        }
    };
    public static final IPropertyGetter<Object> OBJECT_GETTER = new IPropertyGetter<Object>() {
        @Override
        public Object get(IPropertyStore store, String key) {
            return store.get(key);
        }
    };

    public static final IPropertySetter<String> STRING_SETTER = new IPropertySetter<String>() {
        @Override
        public void set(IPropertyStore store, String key, String val) {
            store.putString(key, val);
        }

        // Any object is stored through its toString, and null passes through as null.
        @Override
        public void setObject(IPropertyStore store, String key, Object val) {
            set(store, key, val != null ? val.toString() : null);
        }
    };
    public static final IPropertySetter<Boolean> BOOL_SETTER = new IPropertySetter<Boolean>() {
        @Override
        public void set(IPropertyStore store, String key, Boolean val) {
            store.putBoolean(key, val);
        }

        // A value that isn't a Boolean goes through parseBoolean on its text, so "TRUE" gives true
        // and the number 1 gives false.
        @Override
        public void setObject(IPropertyStore store, String key, Object val) {
            Boolean objVal;
            if (val instanceof Boolean) objVal = (Boolean) val;
            else objVal = val != null ? Boolean.parseBoolean(val.toString()) : null;
            set(store, key, objVal);
        }

    };
    public static final IPropertySetter<Long> LONG_SETTER = new IPropertySetter<Long>() {
        @Override
        public void set(IPropertyStore store, String key, Long val) {
            store.putLong(key, val);
        }

        // Numbers are truncated by longValue, so 2.9 gives 2. Other values must parse as a long,
        // or NumberFormatException propagates to the caller.
        @Override
        public void setObject(IPropertyStore store, String key, Object val) {
            Long objVal;
            if (val instanceof Long) objVal = (Long) val;
            else objVal = val != null ? (val instanceof Number ? ((Number) val).longValue(): Long.parseLong(val.toString())) : null;
            set(store, key, objVal);
        }
    };
    public static final IPropertySetter<Integer> INT_SETTER = new IPropertySetter<Integer>() {
        @Override
        public void set(IPropertyStore store, String key, Integer val) {
            store.putInt(key, val);
        }

        // Numbers are narrowed by intValue and can wrap: a Long 3000000000 becomes -1294967296.
        @Override
        public void setObject(IPropertyStore store, String key, Object val) {
            Integer objVal;
            if (val instanceof Integer) objVal = (Integer) val;
            else objVal = val != null ? (val instanceof Number ? ((Number) val).intValue(): Integer.parseInt(val.toString())) : null;
            set(store, key, objVal);
        }
    };
    public static final IPropertySetter<Float> FLOAT_SETTER = new IPropertySetter<Float>() {
        @Override
        public void set(IPropertyStore store, String key, Float val) {
            store.putFloat(key, val);
        }

        // Numbers convert with floatValue; other values are parsed as text.
        @Override
        public void setObject(IPropertyStore store, String key, Object val) {
            Float objVal;
            if (val instanceof Float) objVal = (Float) val;
            else objVal = val != null ? (val instanceof Number ? ((Number) val).floatValue(): Float.parseFloat(val.toString())) : null;
            set(store, key, objVal);
        }
    };

    /**
     * Filled once by the static block below and only read after that.
     */
    private static final Map<Class<?>, IPropertySetter<?>> setterByClass = new HashMap<>();

    /**
     * An unknown class, or null, falls back to STRING_SETTER, which stores the value's text.
     */
    public static IPropertySetter<?> getSetter(Class<?> setterClass)
    {
        IPropertySetter<?> setter  = setterByClass.get(setterClass);
        return setter != null ? setter : STRING_SETTER;
    }

    public static void setValue(IPropertyStore store, String key, Object val, Class<?> byClass){
        getSetter(byClass).setObject(store, key, val);
    }

    /**
     * The hint's class takes precedence over the value's. For example, a hint of 0 (an Integer)
     * with the value "7" selects INT_SETTER, which parses 7. When both are null, the string setter
     * is used.
     */
    public static void setValue(IPropertyStore store, String key, Object val, Object hint){
        getSetter(hint != null? hint.getClass() : (val != null ? val.getClass() : null)).setObject(store, key, val);
    }

    static {
        // Runs after the setter constants above are initialized, because static initializers run
        // in textual order, so no entry is null.
        setterByClass.put(String.class, STRING_SETTER);
        setterByClass.put(Float.class, FLOAT_SETTER);
        setterByClass.put(Long.class, LONG_SETTER);
        setterByClass.put(Integer.class, INT_SETTER);
        setterByClass.put(Boolean.class, BOOL_SETTER);

    }

}
