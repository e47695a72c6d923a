/*
 * Null-tolerant equality, multi-value hashing and a chainable toString builder, all delegating to
 * Apache Commons Lang.
 */
package com.evbetia.player.util;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class Objects {
	
	public static boolean equal(Object a, Object b) {
		return ObjectUtils.equals(a, b);
	}

	public static int hashCode(Object... values) {
		return ObjectUtils.hashCodeMulti(values);
	}

	public static ToStringHelperWrapper toStringHelper(Object obj) {
		return new ToStringHelperWrapper(obj);
	}

	public static class ToStringHelperWrapper extends ToStringBuilder {

		public ToStringHelperWrapper(Object obj) {
			super(obj);
		}

		/**
		 * Returns this so calls chain, for example toStringHelper(o).add("id", id).toString().
		 */
		public ToStringHelperWrapper add(String fieldName, Object value) {
			append(fieldName, value);
			return this;
		}
	}
}
