/*
 * Turns a check box label into text with one clickable, colored link section. The link color and
 * linked text come from layout attributes, and init builds the label by formatting the base text
 * with the linked text, or by appending the linked text after a space when the formatted result
 * lacks it. Tapping the link toggles the box and then runs the optional link action. Every setter
 * stores its value and reruns init, so the label is rebuilt from the remembered base text each
 * time.
 */
package com.sytanor.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sytanor.android.R;

public class LinkableCheckBox extends CheckBox {
	
	/**
	 * Receives the finished spannable label before it is set, so callers can add further spans to
	 * it.
	 */
	public static interface TextPostProcessor {
		void processText(Spannable text);
	}

	private int linkColor;
	private String linkedText;
	private OnClickListener linkAction;
	/**
	 * Label as read on the first init that has linked text; kept so later rebuilds format this
	 * text instead of the already linked label.
	 */
	private String baseText;
	private TextPostProcessor processor;

	// ----------------------------------------------------------------------
	// Constructors
	// ----------------------------------------------------------------------
	
	public LinkableCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		setData(context, attrs);
		init();
	}

	public LinkableCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setData(context, attrs);
		init();
	}
	
	// ----------------------------------------------------------------------
	// Other
	// ----------------------------------------------------------------------

	private void setData(Context context, AttributeSet attrs) {
		TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.LinkableCheckBox);

		// TypedArray indexes follow the attribute order of the LinkableCheckBox styleable; the
		// color value is the default when the attribute is absent.
		linkColor = styles.getColor(0, 0xff0000ff);
		linkedText = styles.getString(1);

		styles.recycle();
	}

	private void init() {
		if (getText() == null)
			throw new IllegalStateException("Text property must be set");
		// Without linked text the label stays plain and no link is attached.
		if (linkedText == null)
			return;
		
		if (baseText == null)
			baseText = getText().toString();
		
		String concatText = String.format(baseText, linkedText);
		int linkedTextOffset = concatText.indexOf(linkedText);
		if (linkedTextOffset == -1) {
			concatText = baseText + " " + linkedText;
			linkedTextOffset = baseText.length() + 1;
		}
		SpannableString s = new SpannableString(concatText);
		s.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				toggle();
				if (linkAction != null)
					linkAction.onClick(widget);
			}
			
			@Override
			public void updateDrawState(TextPaint ds) {
				// Only the color is set here, so the span is drawn without the default underline.
				ds.setColor(linkColor);
			}
		}, linkedTextOffset, linkedTextOffset + linkedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		if (processor != null)
			processor.processText(s);
		
		setText(s, BufferType.SPANNABLE);
		// LinkMovementMethod is what lets the ClickableSpan receive taps.
		setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	// ----------------------------------------------------------------------
	// Public
	// ----------------------------------------------------------------------

	public void setBaseText(String baseText) {
		// A null value makes the next init take the current label, possibly already linked, as the
		// new base.
		this.baseText = baseText;
		init();
	}

	public int getHyperlinkColor() {
		return linkColor;
	}

	public void setHyperlinkColor(int hyperlinkColor) {
		this.linkColor = hyperlinkColor;
		init();
	}

	public void setLinkedText(String text) {
		this.linkedText = text;
		init();
	}
	
	public void setLinkAction(OnClickListener linkAction) {
		this.linkAction = linkAction;
		init();
	}
	
	public void setTextPostProcessor(TextPostProcessor processor) {
		this.processor = processor;
		init();
	}

}
