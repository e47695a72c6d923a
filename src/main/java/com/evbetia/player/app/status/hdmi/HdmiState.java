/*
 * Three HDMI states, each carrying the lowercase string used to report it and to find it again.
 */
package com.evbetia.player.app.status.hdmi;

public enum HdmiState {

    CONNECTED("connected"), DISCONNECTED("disconnected"), UNDEFINED("undefined");


    String name;

    HdmiState(String name)
    {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Compares the names one by one; an unknown or null name gives null.
     */
    public static HdmiState getByName(String name)
    {
        for (HdmiState state : HdmiState.values())
            if (state.getName().equals(name))
                return state;
        return null;
    }

}
