/*
 * Event object that carries the model element that changed, a bit-flag update type and an optional
 * payload. The flag 0x100 marks an update, 0x1000 info and 0x10000 an error, and toString turns
 * known flag combinations into readable names.
 */
package com.evbetia.player.model;

import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.model.base.ModelElement;

public class ModelUpdateInfo<Model extends ModelElement<?>> extends ModelData{
    private Model source;
    private int updateType;
    private Object data;
    
    public ModelUpdateInfo(int type, Model source) {
        this.source = source;
        this.updateType = type;
    }
    
    public ModelUpdateInfo(int type, Model source, Object data) {
        this.source = source;
        this.updateType = type;
        this.data = data; 
    }

    public int getUpdateType() {
        return updateType;
    }
    
    public Model getSource() {
        return source;
    }
    public ModelElement<?> getRawSource() {
        return source;
    }
    
    public boolean hasUpdate() {
        return (getUpdateType() & 0x100) != 0;
    }
    public boolean hasError() {
        return (getUpdateType() & 0x10000) != 0;
    }
    public boolean hasInfo() {
        return (getUpdateType() & 0x1000) != 0;
    }
    
    /**
     * True only when every bit of the given mask is set: type 257 (0x101) passes for 257 and for
     * 256, but not for 258.
     */
    public boolean hasUpdateType(int updateType) {
        return ((this.updateType & updateType) == updateType);
    }
    
    public Object getData() {
        return data;
    }
    
    public String toString() {
        // Each mask joins a category bit with a low bit, so a type can match several names: 4097
        // sets the 0x1000 bit as well and also prints NOTIFICATION.
        boolean s = hasUpdateType(264);
        String t = s ? "" + "INIT" : "";
        if (hasUpdateType(257)) {
            t += "LOAD_COMPLETE ";
        }
        if (hasUpdateType(258)) {
            t += "UPDATE_CONTENT ";
        }
        if (hasUpdateType(260)) {
            t += "UPDATE_FORMAT ";
        }
        if (hasUpdateType(4096)) {
            t += "NOTIFICATION ";
        }
        if (hasUpdateType(4097)) {
            t += "LOAD_WARNING ";
        }
        if (hasUpdateType(4098)) {
            t += "LOAD_PROGRESS ";
        }
        if (hasUpdateType(65537)) {
            t += "LOAD_ERROR ";
        }
        t += "(" + updateType + ")";
        return "ModelUpdateInfo(source=" + (getSource() != null ? getSource().getClass().getSimpleName() : "none") 
                + ", type=" + t + ", hasUpdate=" + hasUpdate() + ", hasErr=" + hasError() + ", hasInfo=" + hasInfo() + ")";
    }
}
