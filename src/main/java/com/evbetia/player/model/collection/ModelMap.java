/*
 * Stores at most one child model per key in a concurrent map. putModelIfAbsent returns whichever
 * model ends up stored. getReference lazily creates a reference-counted sub-map under a key and
 * hands out counted references to the sub-map's entries.
 */
package com.evbetia.player.model.collection;

import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.util.RefCountMap;
import com.evbetia.player.util.function.SupplierEx;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class ModelMap<K> extends ModelCollection<ModelMap<K>> {

	protected final ConcurrentHashMap<K, ModelElement<?>> modelChildren = new ConcurrentHashMap<>();

	@Override
	public Collection<ModelElement<?>> getModelChildren() {
		return modelChildren.values();
	}
	
	public ModelElement<?> getModel(K key) {
		return modelChildren.get(key);
	}
	
	public <T extends ModelElement<?>> T putModelIfAbsent(K key, T child) {
		modelChildren.putIfAbsent(key, child);
		// Reading back after putIfAbsent yields the existing model when the key was taken, so the
		// passed child is dropped and the caller gets the earlier one.
		ModelElement<?> result = modelChildren.get(key);
		initModelChild(result);
		return (T)result;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private <RK, RT extends ModelElement<?>> ModelRefCountMap<RK, RT> getReferenceMap(K key) {
		ModelRefCountMap model = (ModelRefCountMap)getModel(key);
		// The key must hold a ModelRefCountMap or nothing; any other model under it fails the
		// cast.
		return model != null ? model : putModelIfAbsent(key, new ModelRefCountMap());
	}
	
	public <RK, RT extends ModelElement<?>, E extends Throwable> RefCountMap.RefCountReference<RK, RT> getReference(
			K key, RK refKey, SupplierEx<RT, E> creator) throws E {
		ModelRefCountMap<RK, RT> map = getReferenceMap(key);
		return map.refMap().getReference(refKey, creator);
	}

}
