/*
 * Callback that receives update info for a model element or a subtype of it.
 */
package com.evbetia.player.model.base;

import com.evbetia.player.model.ModelUpdateInfo;

public interface IModelListener<Model extends ModelElement<?>> {

	void onUpdate(ModelUpdateInfo<? extends Model> updateInfo);
}
