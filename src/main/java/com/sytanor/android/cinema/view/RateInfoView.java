/*
 * A star graphic and text line summarizing a film's average rating and vote count, plus a separate
 * label for premiere-waiting messages. inflateInstance chooses the enabled or disabled layout.
 * onFinishInflate binds the children and creates the highlight span, so setRate and the display
 * methods must run after inflation. In the formatted text, the average number is styled with the
 * span and the star widget shows the rounded average.
 */
package com.sytanor.android.cinema.view;

import android.content.Context;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.view.RateView;

import java.text.DecimalFormat;

public class RateInfoView extends RelativeLayout {
   private RateView vStarImage;
   private TextView vText;
   /**
    * Groups thousands using the default locale's separator. For example, 12345 becomes "12,345" in
    * an English locale.
    */
   private static final DecimalFormat decimalFormat = new DecimalFormat("###,###");
   private TextView waitingForPremiere;
   /**
    * Created only outside edit mode. It styles the average-rate digits inside the text.
    */
   private TextAppearanceSpan span;

   public RateInfoView(final Context context) {
      super(context);
   }

   public RateInfoView(final Context context, final AttributeSet attrs) {
      super(context, attrs);
   }

   public RateInfoView(final Context context, final AttributeSet attrs, final int defStyle) {
      super(context, attrs, defStyle);
   }

   public static RateInfoView inflateInstance(final ViewGroup parent, final boolean enabled) {
      final int id = enabled ? R.layout.rate_info_view : R.layout.rate_info_view_disabled;
      return (RateInfoView) LayoutInflater.from(parent.getContext()).inflate(id, parent, false);
   }

   public void setRate(final double avgRate, final int votesCount, final String textIfNotRated) {
   	// The fallback text is used only when it is given and there are zero votes. With null fallback
   	// text, zero votes still go through formatting, such as "0.0" with a zero-count plural.
   	if (textIfNotRated != null && votesCount == 0) {
   		vText.setText(textIfNotRated);
   		vStarImage.setRate(0);
      } else {
			// Uses the default locale, so the decimal separator may be a comma. For example, 7.46
			// becomes "7.5".
			final String strAvgRate = String.format("%.1f", avgRate);
			final String fullText = getResources().getString(R.string.rateInfo_rate, strAvgRate) +" "+
							getResources().getQuantityString(R.plurals.rateInfo_votesCount, votesCount, decimalFormat.format(votesCount));
			// Finds the first occurrence of the formatted average in the full string. If the
			// resource text does not contain it, the index is -1 and no span is applied.
			final int strAvgRateIndex = fullText.indexOf(strAvgRate);

			final SpannableStringBuilder sb = new SpannableStringBuilder(fullText);
			if (strAvgRateIndex > -1) sb.setSpan(span, strAvgRateIndex, strAvgRateIndex + strAvgRate.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			vText.setText(sb, TextView.BufferType.SPANNABLE);
			// Rounds half up to a whole star value. For example, 7.46 gives 7 and 7.5 gives 8.
			vStarImage.setRate((int) Math.round(avgRate));
		}
   }

   public void hideRateInfo() {
      vText.setVisibility(View.GONE);
   }

   public void showRateInfo() {
      vText.setVisibility(View.VISIBLE);
   }

   public void setRate(final double avgRate, final int votesCount) {
   	// With null fallback text, a zero vote count still shows the formatted average and count.
   	setRate(avgRate, votesCount, null);
   }

   protected void onFinishInflate() {
      vStarImage = (RateView) findViewById(R.id.image);
      vText = (TextView) findViewById(R.id.text);
      waitingForPremiere = (TextView) findViewById(R.id.waitingForPremiere);
      // The span is skipped in the layout editor. There it stays null.
      if (!isInEditMode()) span = new TextAppearanceSpan(getContext(), R.style.FwText_Dark);
   }

   public void displayWaitingForPremiere(String date) {
      waitingForPremiere.setText(getContext().getString(R.string.waiting_for_premiere, date));
   }

   public void displayWaitingForPolishPremiere(String date) {
      waitingForPremiere.setText(getContext().getString(R.string.waiting_for_polish_premiere, date));
   }

   public void displayStar() {
      // Places the star-off icon to the left of the premiere label's text.
      waitingForPremiere.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.fw_icon_star_off), null, null, null);
   }

   public void displayBGArrow() {
      setBackgroundResource(R.drawable.fw_list_item_with_arrow_selectable_bg);
   }
}
