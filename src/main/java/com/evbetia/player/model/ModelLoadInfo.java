/*
 * Takes a snapshot of one model element's load state when it is built: display label, status and a
 * readable progress text. An element with an error is ERROR, and a finished element is COMPLETE.
 * Otherwise updateProgress formats the progress and turns the status to QUEUED when the progress
 * is negative.
 */
package com.evbetia.player.model;

import com.evbetia.player.model.base.ModelElement;

public class ModelLoadInfo {
    public enum ModelLoadStatus {
        ERROR,
        LOADING,
        QUEUED,
        COMPLETE;
    }
    
    int progress = 0;
    int total = -1;
    String progressLabel;
    String label;
    ModelLoadStatus status;
    ModelElement<?> element;
    
    public ModelLoadInfo(ModelElement<?> element) {
        this.element = element;
        this.label = element.getDisplayName();
        if (element.hasError()) {
            status = ModelLoadStatus.ERROR;
            progressLabel = "Error";
        } else if (element.isLoadComplete()) {
            status = ModelLoadStatus.COMPLETE;
            progressLabel = "Finished";
        } else {
            status = ModelLoadStatus.LOADING;
            updateProgress();
        }
        // Raw progress and size are always copied from the element, whichever status was picked
        // above.
        this.progress = element.getLoadProgress();
        this.total = element.getLoadSize();
        
    }
    
    /**
     * With a known size the label is a percentage: progress 512 of 2048 gives "25.0%". Without a
     * size, raw values above 1024 are scaled: 3145728 gives "3.0Mb" and 2048 gives "2.0Kb".
     * Smaller values get no unit. String.format uses the default locale, so the decimal separator
     * can vary.
     */
    private void updateProgress() {
        String s;
        float total = element.getLoadProgress();
        if (total >= 0) {
            int max = element.getLoadSize();
            if (max > 0) {
                total = total * 100 / max;
                s = "%";
            } else if (total > 1024) {
                if (total > 1024 * 1024) {
                    total = total / 1024 / 1024;
                    s = "Mb"; 
                } else {
                    total = total / 1024;
                    s = "Kb";
                }
            } else {
                s = "";
            }
            progressLabel = String.format("%.1f", total) + s;
        } else {
            progressLabel = "Queued";
            this.status = ModelLoadStatus.QUEUED;
        }
    }
    
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getProgress() {
        return progress;
    }

    public int getTotal() {
        return total;
    }

    public String getProgressLabel() {
        return progressLabel;
    }

    public ModelLoadStatus getStatus() {
        return status;
    }
    
    public ModelElement<?> getElement() {
        return element;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj != null && ModelLoadInfo.class.equals(obj.getClass())) {
            ModelLoadInfo i = (ModelLoadInfo)obj;
            // Only progress, total and status are compared; label and element are ignored.
            return (progress == i.progress) && total == i.total && status.equals(i.status);
        } 
        return false;
    }
    
    public String toString() {
        return "ModelLoadInfo(label=" + getLabel() + " progress=" + getProgressLabel() + ")";
    }
}
