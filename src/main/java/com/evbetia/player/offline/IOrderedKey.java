package com.evbetia.player.offline;

import java.util.Comparator;

/**
 * An export entry with a position in its list.
 */
interface IOrderedKey {
	Long getOrderKey();

	/**
	 * Ascending order key; entries without one go last.
	 */
	class OrderComparator implements Comparator<IOrderedKey> {
		static final OrderComparator instance = new OrderComparator();

		private static final Comparator<Long> KEY_ORDER = Comparator.nullsLast(Comparator.<Long>naturalOrder());

		@Override
		public int compare(IOrderedKey a, IOrderedKey b) {
			return KEY_ORDER.compare(a.getOrderKey(), b.getOrderKey());
		}
	}
}
