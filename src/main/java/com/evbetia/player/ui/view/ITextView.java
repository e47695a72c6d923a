/*
 * Text view contract covering content, alignment, line spacing, font formatting, colour, size and
 * padding, plus an options holder used for text layout. Padding may be given already scaled or
 * together with a ScaleTransform. The default overload converts the values and forwards them to
 * the four-argument setPadding that implementations supply.
 */
package com.evbetia.player.ui.view;

import com.evbetia.player.model.widget.base.ScaleTransform;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.font.FontManager;

public interface ITextView extends IView {

    enum TextAlignment {
        LEFT, CENTER, RIGHT, JUSTIFY
    }

    void setContent(CharSequence content);

    void setTextAlign(TextAlignment alignment);

    void setLineSpacing(float spacing);

    void setLineSpacingExtra(float spacing);

    void setTextFormat(FontManager fontManager, TextFormatData textFormat, boolean compactMode, boolean fillPadding, boolean pagedMode);

    void setSingleLine(boolean singleLine);

    void setTextColor(int color);

    void setTextSize(float size);

    void setTextSize(float size, ScaleTransform transform);

    float getTextSize();

    void setPadding(float left, float top, float right, float bottom);

    /**
     * Left and right go through sx, top and bottom through sy; with a null transform or one
     * without scale the values pass unchanged, so null is an accepted argument.
     */
    default void setPadding(float left, float top, float right, float bottom, ScaleTransform scaleTransform) {
        if (scaleTransform != null && scaleTransform.hasScale()) {
            setPadding(scaleTransform.sx(left), scaleTransform.sy(top), scaleTransform.sx(right), scaleTransform.sy(bottom));
        } else {
            setPadding(left, top, right, bottom);
        }
    }

    class TextViewOptions {

        public TextViewOptions(boolean suppressPadding, int textLayoutVersion, ScaleTransform scaleTransform) {
            this.suppressPadding = suppressPadding;
            this.textLayoutVersion = textLayoutVersion;
            this.layoutScale = scaleTransform;
            // A null transform becomes a uniform scale of 1, so layoutScale is set right after
            // construction and callers need not check it for null.
            if (scaleTransform == null) {
                this.layoutScale = new ScaleTransform.UniformScaleTransform(1);
            }
        }

        public boolean suppressPadding;
        public int textLayoutVersion;
        public ScaleTransform layoutScale;
    }
}
