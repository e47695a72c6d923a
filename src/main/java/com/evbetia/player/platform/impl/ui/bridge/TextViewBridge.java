/*
 * Adapts an Android TextView to the player's ITextView interface, turning font size, typeface,
 * alignment, padding, colour and line-spacing requests into TextView calls. The TextViewOptions
 * given at construction steer layout: textLayoutVersion chooses text preprocessing and padding
 * presets, and layoutScale converts logical units to pixels. setTextFormat applies a whole
 * TextFormatData at once, and the individual setters can then adjust single properties on top of
 * it. Positioning, visibility and touch handling are inherited from ViewBridge.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.evbetia.player.model.widget.base.ScaleTransform;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.font.FontManager;
import com.evbetia.player.platform.impl.text.FormattedTextImpl;
import com.evbetia.player.ui.graphics.Color;
import com.evbetia.player.ui.view.ITextView;

class TextViewBridge extends ViewBridge implements ITextView {
	final TextView textView;
	/**
	 * Supplies textLayoutVersion and layoutScale to every text and padding call below.
	 */
	final TextViewOptions options;

	public TextViewBridge(TextView textView, TextViewOptions options) {
		super(textView);
		this.textView = textView;
		this.options = options;
	}

	@Override
	public void setContent(CharSequence content) {
		textView.setText(FormattedTextImpl.preprocessText(content, options.textLayoutVersion));
	}

	@Override
	public void setTextSize(float sp) {
		// Uses TextView's default unit, scaled pixels, unlike the overload below.
		textView.setTextSize(sp);
	}

	@Override
	public void setTextSize(float sp, ScaleTransform sizeScale) {
		// Despite the parameter name, the size is applied in raw pixels, scaled vertically only
		// when a scale is present.
		if(sizeScale != null && sizeScale.hasScale()) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeScale.sy(sp));
		} else {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp);
		}
	}

	@Override
	public float getTextSize() {
		return textView.getTextSize();
	}

	@Override
	public void setTextColor(int color) {
		textView.setTextColor(color);
	}

	@Override
	public void setTextAlign(TextAlignment alignment) {
		int gravity = textAlignToGravity(alignment);
		textView.setGravity(gravity);
	}

	/**
	 * LEFT and RIGHT map to their gravity, CENTER and JUSTIFY both map to Gravity.CENTER, and null
	 * or any other value yields NO_GRAVITY.
	 */
	public static int textAlignToGravity(TextAlignment alignment) {
		if(Alignment.CENTER.equals(alignment)) {
			return Gravity.CENTER;
		}
		int gravity = Gravity.NO_GRAVITY;
		if(alignment != null) {
			switch (alignment) {
				case LEFT:
					gravity |= Gravity.LEFT;
					break;
				case CENTER:
				case JUSTIFY:
					gravity |= Gravity.CENTER;
					break;
				case RIGHT:
					gravity |= Gravity.RIGHT;
					break;
				default:
					break;
			}
		}
		return gravity;
	}

	@Override
	public void setTextFormat(FontManager fontManager, TextFormatData data, boolean compactMode, boolean fillPadding, boolean pagedMode) {
		if (data.hasFontSize()) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, data.getFontSize());
			if (compactMode && pagedMode) {
				// A multiplier of 0 makes the extra amount the whole line height, so a 20 px font
				// gets 24 px lines.
				textView.setLineSpacing(data.getFontSize() * 1.20F, 0);
			} else {
				textView.setLineSpacing(0, 1.0f);
			}
		}
		String fontFamily = data.fontFamily;
		if (fontFamily == null) {
			fontFamily = "Arial";
		}
		// A null fontFamily has already been replaced with "Arial" above.
		Typeface typeface = FormattedTextImpl.createTypeface(fontFamily, data.isBold(), data.isItalic(), fontManager);
		if(typeface != null) {
			textView.setTypeface(typeface);
		}
		int typefaceStyle = typeface != null ? typeface.getStyle() : Typeface.NORMAL;
		// The paint outlives this call, so synthetic skew and bold from an earlier format are
		// cleared before being re-evaluated.
		textView.getPaint().setTextSkewX(0f);
		textView.getPaint().setFakeBoldText(false);
		// Synthetic italic or bold is added only when the resolved typeface lacks that style; a
		// missing typeface counts as NORMAL, so both are faked.
		if(data.isItalic() && (typefaceStyle & Typeface.ITALIC) == 0) {
			textView.getPaint().setTextSkewX(-0.25f);
		}
		if(data.isBold() && (typefaceStyle & Typeface.BOLD) == 0) {
			textView.getPaint().setFakeBoldText(true);
		}

		// Null or "left" gives LEFT, and an unknown value adds no horizontal flag; vertically,
		// null or "middle" gives CENTER_VERTICAL. For example "center" with a null verticalAlign
		// yields CENTER_HORIZONTAL | CENTER_VERTICAL.
		int gravity = 0;
		if (data.textAlign != null && !data.textAlign.equals("left")) {
			if (data.textAlign.equals("center")) {
				gravity |= Gravity.CENTER_HORIZONTAL;
			} else if (data.textAlign.equals("right")) {
				gravity |= Gravity.RIGHT;
			}
		} else {
			gravity |= Gravity.LEFT;
		}
		if (data.verticalAlign != null && !data.verticalAlign.equals("middle")) {
			if (data.verticalAlign.equals("top")) {
				gravity |= Gravity.TOP;
			} else if (data.verticalAlign.equals("bottom")) {
				gravity |= Gravity.BOTTOM;
			}
		} else {
			gravity |= Gravity.CENTER_VERTICAL;
		}
		textView.setGravity(gravity);
		// Font padding is only ever switched off here, so a later call with both flags false keeps
		// the earlier false value.
		if(compactMode) {
			textView.setIncludeFontPadding(false);
		}
		// Padding presets are in logical units and go through layoutScale; version 4 and later
		// uses one more unit of top padding, or none at all when filling.
		if(!fillPadding) {
			if (options.textLayoutVersion >= 4) {
				setTextViewPadding(8, 6, 8, 5, options.layoutScale);
			} else {
				setTextViewPadding(8, 5, 8, 5, options.layoutScale);
			}
		} else {
			if (options.textLayoutVersion >= 4) {
				setTextViewPadding(0, 0, 0, 0, options.layoutScale);
			} else {
				setTextViewPadding(4, 0, 4, 0, options.layoutScale);
			}
			textView.setIncludeFontPadding(false);
		}
		if (data.textColor != null) {
			textView.setTextColor(Color.getColor(data.textColor, 1));
		}
		setSimpleBreakStrategy();
	}

	@SuppressLint("WrongConstant")
	private void setSimpleBreakStrategy() {
		// setBreakStrategy exists from API 23; 0 is BREAK_STRATEGY_SIMPLE, and the literal is why
		// the lint check is suppressed.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			textView.setBreakStrategy(0);
		}
	}

	@Override
	public void setSingleLine(boolean singleLine) {
		textView.setSingleLine(singleLine);
	}

	@Override
	public void setPadding(float left, float top, float right, float bottom) {
		setPadding(left, top, right, bottom, options.layoutScale);
	}

	@Override
	public void setPadding(float left, float top, float right, float bottom, ScaleTransform layoutScale) {
		setTextViewPadding(left, top, right, bottom, layoutScale);
	}

	private void setTextViewPadding(float left, float top, float right, float bottom, ScaleTransform layoutScale) {
		textView.setPadding(layoutScale.sxRound(left), layoutScale.syRound(top), layoutScale.sxRound(right), layoutScale.syRound(bottom));
	}

	@Override
	public void setLineSpacing(float multiplier) {
		// Keeps the current extra spacing and changes only the multiplier.
		textView.setLineSpacing(textView.getLineSpacingExtra(), multiplier);
	}

	@Override
	public void setLineSpacingExtra(float add) {
		// A multiplier of 0, as left by compact paged formatting, is replaced by 1.2 so the added
		// spacing does not become the entire line height.
		float multiplier = (textView.getLineSpacingMultiplier() != 0)
				? textView.getLineSpacingMultiplier()
				: 1.2f;
		float addToApply = options.layoutScale.hasScale() ? options.layoutScale.sy(add) : add;
		textView.setLineSpacing(addToApply, multiplier);
	}
}
