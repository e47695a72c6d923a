/*
 * Reports the HDMI state as a status entry. getStatusMap reads the state from the app context set
 * by init and returns it under "hdmiState". getStatusName gives the entry's name.
 */
package com.evbetia.player.app.status.hdmi;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.status.IStatus;
import com.evbetia.player.model.base.Loggable;

import java.util.HashMap;
import java.util.Map;

public class HdmiStatus extends Loggable implements IStatus {


    final public Object statusSync = new Object();
    IAppContext appContext = null;

    /**
     * Must run before getStatusMap, because appContext starts out null and getStatusMap
     * dereferences it.
     */
    public void init(IAppContext context){
        this.appContext = context;
    }

    @Override
    public Map<String, Object> getStatusMap() {
        final HashMap<String, Object> result = new HashMap<>(3);
        synchronized (statusSync) {

            final HdmiState hdmiState = appContext.getHdmiState();
            // A null state leaves the map empty instead of adding a null entry.
            if (hdmiState != null)
                result.put("hdmiState", hdmiState.getName());

            return result;
        }
    }

    @Override
    public String getStatusName() {
        return "hdmiStatus";
    }

}
