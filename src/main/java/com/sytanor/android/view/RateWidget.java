/*
 * Compound rating panel that combines a RateBar, a description text, a favourite toggle, a remove
 * button and a tappable watch-date label that opens a full-screen PartialDatePickerWidget popup.
 * State lives in the rate, favourite, rateCommented and watch-date fields. Each setter or click
 * handler writes a field, then calls the matching update methods to redraw the views that depend
 * on it. User actions report a reason code through OnRateChangeListener. setRatedType must run
 * after inflation before rate bar changes take effect, since it builds the ChoiceFormat texts and
 * the when-seen header that the update methods use.
 */
package com.sytanor.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.util.DateTimeUtil;
import com.sytanor.android.util.ViewUtils;

import java.text.ChoiceFormat;
import java.util.Date;

public class RateWidget extends LinearLayout {

	private static final char CHAR_DATE_SEPARATOR = ' ';

	/**
	 * Receives one of the CHANGE_ codes after a user action alters the widget; the public setters
	 * never call it themselves.
	 */
	public interface OnRateChangeListener {
		
		static final int CHANGE_CLEAR = 0;
		static final int CHANGE_RATE = 1;
		static final int CHANGE_DATE = 2;
		static final int CHANGE_FAVOURITE = 3;
		
		void onRateChange(int changeReason);
	}

	/**
	 * Style applied to the rate description inside the rate text; it stays null in the layout
	 * editor.
	 */
	private TextAppearanceSpan boldSpan;

	/**
	 * Built by setRatedType and formatted with the rate to get the description inserted into
	 * yourRateText.
	 */
	private ChoiceFormat rateDescriptionText;
	
	/**
	 * Formatted with userGender to pick the seen or played text shown when there is no rate but
	 * there is a favourite or a comment.
	 */
	private ChoiceFormat rateSeen;
	
	/**
	 * Formatted with userGender; the result is inserted into the rate_when string to build
	 * headerWhenSeen.
	 */
	private ChoiceFormat rateWhenSeen;
	
	/**
	 * Shown on the watch-date label when no year is set, and passed to the date picker as its
	 * header.
	 */
	private String headerWhenSeen;

	private ImageView isFavouriteImage;

	private TextView favouriteLabel;

	private RateBar rateBar;

	private TextView rateText;

	private View removeButton;

	private TextView watchDateLabel;

	private OnRateChangeListener onRateChangeListener;

	private boolean favourite;

	private boolean rateCommented;

	/**
	 * False until setRatedType runs; rate bar changes are ignored before then because
	 * updateRateText needs the ChoiceFormat fields it creates.
	 */
	private boolean descTypeInitialized;

	private String yourRateText;

	/**
	 * The date picker opens only when this is set, and it is handed to the picker's init.
	 */
	private Date premiereDate;

	/**
	 * The date picker popup that is currently open, dismissed by the picker callbacks.
	 */
	private PopupWindow window;

	private int rate;

	/**
	 * Requested orientation saved before the picker locks the screen, restored when a date is
	 * selected or back is pressed.
	 */
	private int orientationSetting;

	private int userGender;
	
	/**
	 * A null year means no watch date; month and day may be null on their own to store a partial
	 * date, and the month is 1-based.
	 */
	private Integer watchDateYear;
	private Integer watchDateMonth;
	private Integer watchDateDay;

	public RateWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor the session lookup and the style span are skipped, so boldSpan
		// stays null and userGender stays 0.
		if (isInEditMode()) {
			boldSpan = null;
		} else {
			boldSpan = new TextAppearanceSpan(getContext(), R.style.FwText_Bold_Bright);
			userGender = UserSession.getLoggedUser().gender;
		}
		yourRateText = getContext().getString(R.string.rate_yourRate);
	}

	/**
	 * Wires the child views by id once inflation finishes; setRatedType writes favouriteLabel,
	 * which is found here, so it can only be called afterwards.
	 */
	@Override
	protected void onFinishInflate() {
		rateText = (TextView) findViewById(R.id.rateText);
		rateBar = (RateBar) findViewById(R.id.rateBar);
		rateBar.setOnRateChangeListener(new RateBar.OnRateActionListener() {
			
			@Override
			public void onRateHighlight(int newRate, int oldRate) {
			}
			
			@Override
			public void onRateChange(int newRate, int oldRate) {
				// Before setRatedType the ChoiceFormat texts are null, so the bar's change is
				// dropped rather than shown or reported.
				if (descTypeInitialized) {
					setRate(newRate);
					if (onRateChangeListener != null) {
						onRateChangeListener.onRateChange(OnRateChangeListener.CHANGE_RATE);
					}
				}
			}
		});
		removeButton = findViewById(R.id.removeButton);
		removeButton.setOnClickListener(new OnClickListener() {
			
			@Override public void onClick(View paramView)
			{
				// Clears all rating state and redraws each dependent view before telling the
				// listener, so the listener reads the reset values through the getters.
				removeButton.setVisibility(View.INVISIBLE);
				resetRateData();
				updateFavouriteImage();
				updateRateBar();
				updateWatchDateLabel();
				updateRateText();
				if (onRateChangeListener != null) {
					onRateChangeListener.onRateChange(OnRateChangeListener.CHANGE_CLEAR);
				}
			}
		});
		watchDateLabel = (TextView) findViewById(R.id.watchDate);
		watchDateLabel.setHint(headerWhenSeen);
		final View watchDateLayout = findViewById(R.id.watchDateLayout);
		watchDateLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View paramView)
			{
				// The label is visible only when a rate, a favourite or a comment exists, so a
				// date can be picked only then.
				if (watchDateLabel.getVisibility()==View.VISIBLE && premiereDate != null) {
					final InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
						      Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard so it does not cover the full-screen picker.
					imm.hideSoftInputFromWindow(getWindowToken(),  0);
					final Activity activity = (Activity) getContext();
					orientationSetting = activity.getRequestedOrientation();
					// lock the current orientation while the date picker is shown
					int actualOrientation = getResources().getConfiguration().orientation;
					int newOrientation;
					switch (actualOrientation) {
					case Configuration.ORIENTATION_PORTRAIT:
						newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						break;
					case Configuration.ORIENTATION_LANDSCAPE:
						newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						break;
					// For an undefined configuration orientation, the saved request is applied
					// again, which leaves it unchanged.
					default:
						newOrientation = orientationSetting;
					}
					activity.setRequestedOrientation(newOrientation);
					LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View layout = inflater.inflate(R.layout.partial_date_picker, (ViewGroup) findViewById(R.id.PDPRoot));
					final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
					final Display display = wm.getDefaultDisplay();
					final PartialDatePickerWidget widget = (PartialDatePickerWidget) layout;
					// The popup is sized to the whole default display and is focusable, so it
					// takes input, back presses included, until it is dismissed.
					window = new PopupWindow(widget, display.getWidth(), display.getHeight(), true);
					window.showAtLocation(RateWidget.this, Gravity.CENTER, 0, 0);
					// Seeds the picker with the premiere date and with any current, possibly
					// partial, watch date.
					widget.init(premiereDate, null, watchDateYear, watchDateMonth, watchDateDay, headerWhenSeen, getContext().getString(R.string.rate_dont_know));
					widget.setOnDateSelectedListener(new PartialDatePickerWidget.OnDateSelectionFinishedListener() {
						
						@Override
						public void dateSelected(int year, Integer month, Integer day)
						{
							// Month and day arrive as Integer and may be null, which stores a
							// partial date.
							watchDateYear = year;
							watchDateMonth = month;
							watchDateDay = day;
							updateWatchDateLabel();
							// Restores the orientation saved before the picker opened, and
							// notifies the listener before dismissing the popup.
							activity.setRequestedOrientation(orientationSetting);
							if (onRateChangeListener != null) {
								onRateChangeListener.onRateChange(OnRateChangeListener.CHANGE_DATE);
							}
							window.dismiss();
						}
						
						@Override
						public void backPressed()
						{
							activity.setRequestedOrientation(orientationSetting);
							window.dismiss();
						}
					});
				}
			}
		});
		isFavouriteImage = (ImageView) findViewById(R.id.isFavouriteImage);
		isFavouriteImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View paramView) {
				// Toggles the flag; setFavourite then redraws the image, date label, button and
				// text before the listener is told.
				favourite = !favourite;
				setFavourite(favourite);
				if (onRateChangeListener != null) {
					onRateChangeListener.onRateChange(OnRateChangeListener.CHANGE_FAVOURITE);
				}
			}
		});
		favouriteLabel = (TextView) findViewById(R.id.favouriteLabel);
	}

	/**
	 * Changes only the fields; callers follow it with the update methods.
	 */
	private void resetRateData() {
		rate = 0;
		watchDateYear = null;
		watchDateMonth = null;
		watchDateDay = null;
		favourite = false;
		rateCommented = false;
	}

	private void updateFavouriteImage() {
		int imgRes = favourite ? R.drawable.voting_bar_favourite_on : R.drawable.voting_bar_favourite_off;
		isFavouriteImage.setImageResource(imgRes);
	}
	
	private void updateRateBar() {
		rateBar.setRate(rate, false);
	}

	/**
	 * Example: with rate 7, the rate ChoiceFormat picks the description for 7, String.format puts
	 * it into yourRateText, and addSpan styles only that description with boldSpan.
	 */
	private void updateRateText() {
		if (rate>0) {
			String actualDescStr = rateDescriptionText.format(rate);
			rateText.setText(ViewUtils.addSpan(String.format(yourRateText, actualDescStr), actualDescStr, boldSpan), TextView.BufferType.SPANNABLE);
		} else if (favourite || rateCommented){
			rateText.setText(rateSeen.format(userGender), TextView.BufferType.NORMAL);
		} else {
			rateText.setText(R.string.rate_unseen, TextView.BufferType.NORMAL);
		}
	}

	private void updateWatchDateLabel() {
		// Uses the same hidden condition as updateRemoveButton: no rate, not a favourite and no
		// comment.
		if (rate<=0 && !favourite && !rateCommented) {
			watchDateLabel.setVisibility(View.INVISIBLE);
		} else {
			watchDateLabel.setVisibility(View.VISIBLE);
			if (watchDateYear != null) {
				watchDateLabel.setText(getFormattedSelectedDate());
			} else {
				watchDateLabel.setText(headerWhenSeen);
			}
		}
	}

	private void updateRemoveButton() {
		if (rate<=0 &&!favourite && !rateCommented) {
			removeButton.setVisibility(View.INVISIBLE);
		} else {
			removeButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Joins day, month name and year with spaces, and a present day switches the month to the
	 * genitive form. Example: day 5 and month 3 give 5, a space, MONTH_NAMES_GENITIVE[2], a space
	 * and the year; without a day, MONTH_NAMES_NOMINATIVE[2] is used. Both callers reach it only
	 * when watchDateYear is set.
	 */
	private String getFormattedSelectedDate()
	{
		StringBuilder selectedDate = new StringBuilder();
		if (watchDateDay != null) {
			selectedDate.append(watchDateDay);
			selectedDate.append(CHAR_DATE_SEPARATOR);
		}
		if (watchDateMonth != null) {
			if (watchDateDay==null) {
				selectedDate.append(DateTimeUtil.MONTH_NAMES_NOMINATIVE[watchDateMonth-1]);
			} else {
				selectedDate.append(DateTimeUtil.MONTH_NAMES_GENITIVE[watchDateMonth-1]);
			}
			selectedDate.append(CHAR_DATE_SEPARATOR);
		}
		selectedDate.append(watchDateYear);
		return selectedDate.toString();
	}
	
	public int getRate() {
		return rate;
	}

	/**
	 * Redraws the bar, text, date label and remove button; it does not notify the listener.
	 */
	public void setRate(int rate) {
		this.rate = rate;
		updateRateBar();
		updateRateText();
		updateWatchDateLabel();
		updateRemoveButton();
	}

	/**
	 * Updates the label only when a year is given; with a null year the label keeps its current
	 * visibility and text.
	 */
	public void setWatchDate(Integer watchDateYear, Integer watchDateMonth, Integer watchDateDay) {
		this.watchDateYear = watchDateYear;
		this.watchDateMonth = watchDateMonth;
		this.watchDateDay = watchDateDay;
		if (this.watchDateYear != null) {
			watchDateLabel.setVisibility(View.VISIBLE);
			watchDateLabel.setText(getFormattedSelectedDate());
		}
	}

	public Integer getWatchDateDay() {
		return watchDateDay;
	}

	public Integer getWatchDateMonth() {
		return watchDateMonth;
	}

	public Integer getWatchDateYear() {
		return watchDateYear;
	}

	public void setPremiereDate(Date premiereDate)
	{
		this.premiereDate = premiereDate;
	}
	
	public boolean isFavourite() {
		return favourite;
	}

	public void setFavourite(boolean favourite) {
		this.favourite = favourite;
		updateFavouriteImage();
		updateWatchDateLabel();
		updateRemoveButton();
		updateRateText();
	}

	public boolean isRateCommented() {
		return rateCommented;
	}

	public void setRateCommented(boolean rateCommented)
	{
		this.rateCommented = rateCommented;
		updateWatchDateLabel();
		updateRateText();
		updateRemoveButton();
	}

	public void setOnRateChangeListener(
			OnRateChangeListener onRateActionListener) {
		this.onRateChangeListener = onRateActionListener;
	}

	/**
	 * Types 0 and 1 select the movie strings and type 2 the game strings; any other value throws
	 * IllegalArgumentException. Setting descTypeInitialized at the end is what lets rate bar
	 * changes through.
	 */
	public void setRatedType(int ratedType) {
		int descTextResource;
		int seenTextResource;
		int wheSeentTextResource;
		int favouriteResource;
		switch (ratedType) {
		case 0:
		case 1:
			descTextResource = R.string.rate_rate_movie;
			seenTextResource = R.string.rate_seen_movie;
			wheSeentTextResource = R.string.rate_when_seen;
			favouriteResource = R.string.rate_favourite_film;
			break;
		case 2:
			descTextResource = R.string.rate_rate_game;
			seenTextResource = R.string.rate_played_game;
			wheSeentTextResource = R.string.rate_when_played;
			favouriteResource = R.string.rate_favourite_game;
			break;
		default:
			throw new IllegalArgumentException("Unknown ratedType: "+ratedType);
		}
		rateDescriptionText = new ChoiceFormat(getContext().getString(descTextResource));
		rateSeen = new ChoiceFormat(getContext().getString(seenTextResource));
		rateWhenSeen = new ChoiceFormat(getContext().getString(wheSeentTextResource));
		// rate_when takes the gender-chosen when-seen text as its format argument.
		headerWhenSeen = getContext().getString(R.string.rate_when, rateWhenSeen.format(userGender));
		favouriteLabel.setText(favouriteResource);
		descTypeInitialized = true;
	}

}
