/*
 * Holds one font style's key, family name, bold and italic flags, and the platform typeface, which
 * is loaded lazily from a file.
 */
package com.evbetia.player.model.widget.base.font;

import com.evbetia.player.platform.Platform;

import java.io.File;

public class FontHolder {
    String key;
    String familyName;
    protected boolean isItalic, isBold;
    protected Object typeface;

    FontHolder(String key, String familyName, boolean isItalic, boolean isBold) {
        this.key = key;
        this.familyName = familyName;
        this.isItalic = isItalic;
        this.isBold = isBold;
    }

    public boolean isItalic() {
        return isItalic;
    }

    public boolean isBold() {
        return isBold;
    }

    public String getKey() {
        return key;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void loadFromFile(File file) {
        // The null check is repeated inside the lock, so only the first file to arrive is loaded;
        // later calls, even with another file, keep the existing typeface.
        if (typeface == null) {
            synchronized (this) {
                if (typeface == null)
                    typeface = Platform.INSTANCE.loadFontFile(file);
            }
        }
    }

    /**
     * Returns null until loadFromFile has set the typeface.
     */
    public synchronized Object getTypeface() {
        return typeface;
    }
}
