/*
 * Keeps children in insertion order in a copy-on-write list, whose iterators work on a snapshot,
 * so the base collection's walks are unaffected by concurrent adds and removes. Adding appends the
 * models and then initializes them if this list is already initialized. Removing takes the models
 * out first and then terminates them when asked.
 */
package com.evbetia.player.model.collection;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.ModelElement;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModelList<Model extends ModelList<Model>> extends ModelCollection<Model> {

	protected final List<ModelElement<?>> modelChildren = new CopyOnWriteArrayList<>();

	public ModelList() {}
	public ModelList(String displayName) { super(displayName); }
	public ModelList(ModelElement<?> parent, String displayName) { super(parent, displayName); }
	public ModelList(IAppContext appContext) { super(appContext); }
	
	@Override
	public Collection<ModelElement<?>> getModelChildren() {
		return modelChildren;
	}
	
	public void addModels(Collection<ModelElement<?>> children) {
		modelChildren.addAll(children);
		initModelChildren(children);
	}
	
	public void addModels(ModelElement<?> ... children) {
		addModels(Arrays.asList(children));
	}
	
	public void removeModels(boolean terminate, Collection<ModelElement<?>> children) {
		modelChildren.removeAll(children);
		
		if (terminate) {
			terminateModelChildren(children);
		}
	}
	
	public void removeModels(boolean terminate, ModelElement<?> ... children) {
		removeModels(terminate, Arrays.asList(children));
	}
	
	public void removeModels(ModelElement<?> ... children) {
		// This short form always asks for termination, which still depends on isTerminateChildren.
		removeModels(true, Arrays.asList(children));
	}
	
}
