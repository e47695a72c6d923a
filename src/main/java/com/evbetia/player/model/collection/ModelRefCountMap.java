/*
 * Ties each child's lifecycle to its reference count. A value created in the map is initialized
 * when this collection already is, and a value the map removes is terminated.
 */
package com.evbetia.player.model.collection;

import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.util.RefCountMap;

public class ModelRefCountMap<K, T extends ModelElement<?>> extends ModelCollection<ModelRefCountMap<K, T>> {
	
	private final RefCountMap<K, T> modelChildren = new RefCountMap<K, T>() {
		@Override
		public void onCreate(T value) {
			initModelChild(value);
		}
		@Override
		public void onRemove(T value) {
			terminateModelChild(value);
		}			
	};

	@Override
	public Iterable<? extends ModelElement<?>> getModelChildren() {
		return modelChildren.values();
	}
	
	RefCountMap<K, T> refMap() {
		return modelChildren;
	}
}
