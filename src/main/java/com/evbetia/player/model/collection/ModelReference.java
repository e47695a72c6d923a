/*
 * Wraps one model obtained from a Reference so that it can sit in the model tree under a prefixed
 * name. Load state is delegated to the wrapped model, and termination closes the reference. The
 * combined load checks require both the wrapped model and this element to be done.
 */
package com.evbetia.player.model.collection;

import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.base.InternalElement;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.util.Reference;

import java.util.List;

public class ModelReference<T extends ModelElement<?>> extends InternalElement {

    public final ModelElement<?> modelRef;
    public final Reference<T> reference;

    public ModelReference(String prefix, Reference<T> reference) {
        // The value is read once here, so modelRef keeps that model even if the reference later
        // yields another one.
        this(prefix, reference.getValue(), reference);
    }

    private ModelReference(String prefix, T modelRef, Reference<T> reference) {
        super(prefix);
        this.modelRef = modelRef;
        this.reference = reference;

    }

    @Override
    public String getDisplayName() {
        // The name joins this element's own name and the wrapped model's name with a dot.
        return super.getDisplayName() + "." + modelRef.getDisplayName();
    }

    @Override
    public boolean isLoadComplete() {
        return modelRef.isLoadComplete();
    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> info) {
        modelRef.getLoadingElements(info);
        super.getLoadingElements(info);
    }

    @Override
    public boolean isLoadingElementsFinished() {
        return modelRef.isLoadingElementsFinished() && super.isLoadingElementsFinished();
    }

    @Override
    public boolean isCompletelyLoaded() {
        return modelRef.isCompletelyLoaded() && super.isCompletelyLoaded();
    }

    @Override
    public synchronized void terminate() {
        // Closing runs after this element's own termination, and a close failure is logged rather
        // than thrown so that termination still completes.
        super.terminate();
        if (reference != null) {
            try {
                reference.close();
            } catch (Exception e) {
                logError("reference.close", e);
            }
        }
    }
}
