/*
 * Gson-exposed description of one font family: its name plus an optional file key for each style.
 */
package com.evbetia.player.model.widget.base.font;

import com.google.gson.annotations.Expose;

public class FontReference {
    @Expose
    public String familyName;
    @Expose
    public String regularKey;
    @Expose
    public String boldKey;
    @Expose
    public String italicKey;
    @Expose
    public String boldItalicKey;
}
