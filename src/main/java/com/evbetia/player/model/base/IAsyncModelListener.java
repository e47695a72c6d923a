/*
 * Adds to the model listener a hook that is called before an update and returns a boolean.
 */
package com.evbetia.player.model.base;

import com.evbetia.player.model.ModelUpdateInfo;

public interface IAsyncModelListener<Model extends ModelElement<?>> extends IModelListener<Model> {

	boolean onBeforeUpdate(ModelUpdateInfo<? extends Model> updateInfo);
}
