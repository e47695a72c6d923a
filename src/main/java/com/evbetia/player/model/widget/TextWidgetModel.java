/*
 * Holds a text widget's stored text and format and, at init, turns them into the CharSequence used
 * for display. There are two paths. When textFormatSettings is set, it is base64-encoded UTF-8
 * markup that a SAX parse through TextFlowHandler turns into content and a default format.
 * Otherwise the plain text gets its line breaks normalised and a default font. In both cases the
 * text first passes through evaluateTemplate with changeListener, so a later template change
 * re-runs apply without touching the format and then dispatches an update. Parse failures are
 * logged and shown as error text instead of being thrown.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.text.IFormattedString;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.TextFlowHandler;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.TextFormatWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.util.Strings;
import com.evbetia.util.OsUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.input.CharSequenceReader;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class TextWidgetModel extends TextFormatWidgetModel<TextWidgetModel> {

    @Expose
    protected TextFormatData textFormat;
    @Expose
    protected String textFormatSettings;

    @Expose
    protected String text;
    @Expose
    private int textLayoutVersion;

    protected boolean disablePaddding = false;
    protected boolean enableLineAdjustment = true;

    /**
     * The format's scale is set to the root's model scale only when a root exists. With no root,
     * the format keeps whatever scale it already had.
     */
    public void setTextFormat(TextFormatData textFormat) {
        this.textFormat = textFormat;
        if (getRoot() != null && textFormat != null)
            textFormat.setScale(getRoot().getModelScale());
    }

    /**
     * Creates a default format lazily, so callers never get null. It goes through setTextFormat so
     * the new format also picks up the root's scale.
     */
    public TextFormatData getTextFormat() {
        if (textFormat == null)
            setTextFormat(new TextFormatData());

        return textFormat;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    private CharSequence formattedText;

    /**
     * Never returns null: an unset value reads as the empty string.
     */
    public CharSequence getFormattedText() {
        return formattedText == null ? "" : formattedText;
    }

    public void setFormattedText(CharSequence formattedText) {
        this.formattedText = formattedText == null ? "" : formattedText;
    }

    /**
     * This decides which path init and apply take: markup parsed as text flow, or plain text.
     */
    public boolean hasTextFlow() {
        return textFormatSettings != null;
    }

    /**
     * Filled by evaluateTemplate during init with the templates found in this widget's text.
     */
    private List<TemplateEngine.ITemplate> templates = new ArrayList<TemplateEngine.ITemplate>(1);

    @Override
    public void init(int order) {
        super.init(order);

        try {
            String text;
            if (textFormatSettings != null) {
                // On this path the markup comes only from the decoded settings, and the plain text
                // field is ignored.
                byte[] ftfBytes = Strings.base64Decode(textFormatSettings);
                text = new String(ftfBytes, Strings.UTF8);
            } else {
                // The getTextFormat() call creates textFormat when it is null, which is why the
                // next lines can use the field directly. Arial and an unscaled size of 36 are
                // applied only when the family is empty, and the size only if none is set.
                if (StringUtils.isEmpty(getTextFormat().fontFamily)) {
                    textFormat.fontFamily = "Arial";
                    if (!textFormat.hasFontSize())
                        textFormat.setUnscaledFontSize(36f);
                }

                // Carriage returns are dropped first, then each \n becomes the platform separator,
                // so "a\r\nb" ends up as "a", the separator, then "b". A null text ends in the
                // catch below, which sets an error text.
                text = getText()
                        .replace("\r", "")
                        .replace("\n", System.getProperty("line.separator"));
            }

            if (getUpdateHandler() == null)
                setUpdateHandler(new NotifyUpdateHandler<TextWidgetModel>(this));

            // updateFormat is true only here, so only the first apply lets a text-flow parse
            // replace textFormat.
            apply(evaluateTemplate(text, changeListener, templates), true);

        } catch (Exception e) {
            logError("error parsing text", e);
            setErrorText("error parsing text " + e);
        }
    }

    /**
     * Exceptions stop here. When a listener-driven update fails, setFormattedText is never
     * reached, so the earlier formatted text stays and an error text is set.
     */
    private void apply(CharSequence text, boolean updateFormat) {
        try {
            if (textFormatSettings != null)
                applyTextFlow(text, updateFormat);
            else
                applyText(text, updateFormat);
        } catch (Exception e) {
            logError("error parsing text", e);
            setErrorText("error parsing text " + e);
        }
    }

    /**
     * Only on Android with the underline decoration is the text wrapped in a formatted string
     * underlined over its full length. Elsewhere the text goes unchanged to applyExtendedFormat.
     */
    private void applyText(CharSequence text, boolean updateFormat) throws Exception {
        // on Android the underline is applied to the text itself
        if (OsUtil.isAndroid() && ObjectUtils.equals(getTextFormat().textDecoration, "underline")) {
            IFormattedString formatted = IFormattedText.FACTORY.createString(text, textLayoutVersion);
            text = formatted;
            formatted.setUnderline(0, formatted.length());
        }
        setFormattedText(applyExtendedFormat(text));
    }

    private void applyTextFlow(CharSequence text, boolean updateFormat) throws Exception {
        // Needs getRoot() and its screen to be non-null, since the handler takes the screen's font
        // manager, the layout version and the model scale.
        TextFlowHandler parser = new TextFlowHandler(getRoot().getScreen().getFontManager(), textLayoutVersion, getModelScale());
        SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
        XMLReader reader = saxParser.getXMLReader();
        // External entities and external DTD loading are switched off before the parse reads the
        // markup.
        disableExternalEntities(reader);
        reader.setContentHandler(parser);
        reader.parse(new InputSource(new CharSequenceReader(text)));

        // Listener calls pass false, so they keep the current format. textFormat is assigned
        // directly here, so setTextFormat's scaling does not run on the parser's default format.
        if (updateFormat) {
            // generated values
            textFormat = parser.getDefaultFormat();
            if (textFormat.fontFamily == null)
                textFormat.fontFamily = "Arial";
            if (textFormat.verticalAlign == null)
                textFormat.verticalAlign = "top";
        }

        setFormattedText(parser.getContent());
    }

    private static void disableExternalEntities(XMLReader reader) {
        String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        // Each feature is switched off separately, so a parser that rejects one still gets the
        // others, and the rejection is ignored.
        for (String feature : features) {
            try {
                reader.setFeature(feature, false);
            } catch (Exception e) {
                // feature not supported by this parser
            }
        }
    }

    /**
     * Passed to evaluateTemplate in init. New content is re-applied with updateFormat false, then
     * update code 258 is dispatched.
     */
    WidgetModel<TextWidgetModel>.TemplateChangeListener changeListener = new WidgetModel<TextWidgetModel>.TemplateChangeListener() {
        @Override
        protected void onContentChange(CharSequence newData) {
            TextWidgetModel.this.apply(newData, false);

            TextWidgetModel.this.dispatchUpdate(258);
        }
    };

    @Override
    public void markAccessed() {
        super.markAccessed();
    }

    public void updateText() {
    }

    /**
     * Returns the text unchanged. Being protected, it can be overridden to add formatting after
     * the Android underline step.
     */
    protected CharSequence applyExtendedFormat(CharSequence text) {
        return text;
    }

    public boolean isDisablePaddding() {
        return disablePaddding;
    }

    public boolean isEnableLineAdjustment() {
        return enableLineAdjustment;
    }

    /**
     * Comes from serialized data and is also handed to the formatted-string factory and to
     * TextFlowHandler.
     */
    public int getTextLayoutVersion() {
        return textLayoutVersion;
    }
}
