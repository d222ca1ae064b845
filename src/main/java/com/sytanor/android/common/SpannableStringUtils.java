/*
 * Builds styled text in a SpannableStringBuilder. The two apply methods style everything already
 * in the builder, and the append methods add inline drawable icons through appendIcon. Call order
 * matters: a style applied before an append does not cover the appended text, because its span
 * ends exclusively at the builder's length at that moment.
 */
package com.sytanor.android.common;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.style.TextAppearanceSpan;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;

public class SpannableStringUtils {

	public static void applyBold(Context context, SpannableStringBuilder builder) {
		// For a builder holding "Title", the span covers 0 to 5; anything appended afterwards
		// stays unstyled.
		builder.setSpan(new TextAppearanceSpan(context, R.style.FwText_Bold_Dark), 0,
			builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
	}

	public static void applyBlack(Context context, SpannableStringBuilder builder) {
		builder.setSpan(new TextAppearanceSpan(context, R.style.FwText_Dark), 0, builder.length(),
			Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
	}

	public static void appendTasteIcon(SpannableStringBuilder builder) {
		// The taste icon and the small star align to the line bottom, while the black star and
		// both eye icons align to the text baseline.
		appendIcon(builder, R.drawable.fw_icon_taste_inline, DynamicDrawableSpan.ALIGN_BOTTOM);
	}

	public static void appendStar(SpannableStringBuilder builder) {
		appendIcon(builder, R.drawable.fw_icon_star_small, DynamicDrawableSpan.ALIGN_BOTTOM);
	}
	
	public static void appendStarBlack(SpannableStringBuilder builder) {
		appendIcon(builder, R.drawable.fw_icon_star_black, DynamicDrawableSpan.ALIGN_BASELINE);
	}

	public static void appendWtsOn(SpannableStringBuilder builder) {
		appendIcon(builder, R.drawable.fw_wanttosee_eye_on, DynamicDrawableSpan.ALIGN_BASELINE);
		// The eye icons are followed by a space, so text appended next starts one character after
		// the icon.
		builder.append(" ");
	}

	public static void appendWtsOff(SpannableStringBuilder builder) {
		appendIcon(builder, R.drawable.fw_wanttosee_eye_no, DynamicDrawableSpan.ALIGN_BASELINE);
		builder.append(" ");
	}

	/**
	 * Each icon takes one placeholder character. For a builder holding "abc", the "*" lands at
	 * index 3 and the image span covers 3 to 4, so every icon adds exactly one to the builder's
	 * length.
	 */
	public static void appendIcon(SpannableStringBuilder builder, int resourceId,
			int verticalAlignment) {
		builder.append("*"); // placeholder character replaced by the image span
		builder.setSpan(
			new ImageSpan(Sytanor.getApp().getApplicationContext(), resourceId, verticalAlignment),
			builder.length() - 1, builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
	}
}
