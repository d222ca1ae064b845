/*
 * Binds the registration form views of an ApiClientActivity, checks the input locally, copies it
 * into a RegisterUser data bundle and shows per-field errors from the server. The constructor
 * looks up every view and wires listeners, so validate, fillBundle and showServerErrors work only
 * on a helper built after the parent's layout is set. Every error display goes through showError,
 * which marks a field by setting its tag to the shared TAG_ERROR object. The field listeners test
 * that tag and clear the error as soon as the user edits or picks a value.
 */
package com.sytanor.android.settings;

import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.methods.post.RegisterUser;
import com.sytanor.android.util.StringUtil;
import com.sytanor.android.view.LinkableCheckBox;

import java.util.Calendar;

public class RegistrationHelper {

	/**
	 * Activity whose views are looked up and which starts intents; it is also the Context for the
	 * rows the age adapter builds.
	 */
	private ApiClientActivity parent;

    private EditText vNick;
    private EditText vName;
    private EditText vSurname;
    private RadioGroup vGenderGroup;
    private RadioButton vIsMale;
    private RadioButton vIsFemale;
    private Spinner vAge;
    private LinkableCheckBox vFirstAgreement;
    private LinkableCheckBox vSecondAgreement;
    private LinkableCheckBox vThirdAgreement;
    private LinkableCheckBox vRodoMarketingAgreement;
    
    /**
     * Youngest age offered: the newest year in the list is fifteen years before last year.
     */
    private static final int MINIMUM_AGE = 15;
    
    /**
     * Marker compared by identity (==) with view tags; a field carries it only while showError
     * displays an error for it.
     */
    public static final Object TAG_ERROR = new Object();

	/**
	 * Calls initUI at once, so parent must already have its content view set, or findViewById
	 * returns null and the listener calls throw.
	 */
	public RegistrationHelper(ApiClientActivity parent) {
		this.parent = parent;
		initUI();
	}

	public void initUI() {
		
        vNick = (EditText) parent.findViewById(R.id.nick);
        vNick.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Clears only when the field is currently marked, so ordinary typing does no view
				// work.
				if (vNick.getTag() == TAG_ERROR) {
					showError(0, R.id.nickErrorIcon, R.id.nickErrorLabel, vNick.getId(), null);
				}
			}
		});
        vName = (EditText) parent.findViewById(R.id.firstName);
        vSurname = (EditText) parent.findViewById(R.id.surname);
        vGenderGroup = (RadioGroup) parent.findViewById(R.id.gender);
        vGenderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any gender choice clears the gender error; the radio group has no field to mark,
				// hence field id 0.
				showError(0, R.id.sexErrorIcon, R.id.sexErrorLabel, 0, null);
			}
		});
        vIsMale = (RadioButton) parent.findViewById(R.id.isMaleRadio);
        vIsFemale = (RadioButton) parent.findViewById(R.id.isFemaleRadio);
        vAge = (Spinner) parent.findViewById(R.id.age);
        // Birth-year adapter: position 0 is an empty placeholder and position p holds the year
        // previousYear - p - 14.
        vAge.setAdapter(new SpinnerAdapter() {
			
        	final int previousYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
        	// Worked count: years run from previousYear - 15 at position 1 down to 1901 at
        	// position count - 1, giving count - 1 years plus the placeholder.
        	final int count = previousYear - 1899 - MINIMUM_AGE;
        	
			@Override
			public boolean isEmpty() {
				return false;
			}
			
			@Override
			public int getCount() {
				return count;
			}
			
			@Override
			public Object getItem(int position) {
				// Null for the placeholder; otherwise the year as a boxed Long taken from
				// getItemId.
				return (position == 0) ? null : getItemId(position);
			}
			
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View result;
				// The placeholder row is collapsed so it cannot be picked from the drop-down list.
				if (position == 0) {
					result = new View(RegistrationHelper.this.parent);
					result.setVisibility(View.GONE);
				} else {
					TextView textView;
					// Reuses a recycled row only if it is a TextView, since the placeholder's
					// plain View can come back as convertView.
					if (convertView != null && (convertView instanceof TextView)) {
						textView = (TextView) convertView;
					} else {
						textView = new TextView(new ContextThemeWrapper(RegistrationHelper.this.parent, R.style.LollipopSpinnerDropDownElement), null, 0);
					}
					// Restyles every row on each call because recycled rows may carry the other
					// style.
					if (vAge.getSelectedItemPosition() == position) {
						textView.setTextAppearance(RegistrationHelper.this.parent, R.style.LollipopSpinnerDropDownElementSelected);
					} else {
						textView.setTextAppearance(RegistrationHelper.this.parent, R.style.LollipopSpinnerDropDownElementUnselected);
					}
					textView.setText(getItem(position).toString());
					result = textView;
				}
				return result;
			}
			
			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
				// leave it blank
			}
			
			@Override
			public int getViewTypeCount() {
				// A Spinner takes one view type only (Android 5 and later throw otherwise); the
				// selected or unselected style is set again on each drop-down row.
				return 1;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView result;
				// The closed spinner shows the hint for the placeholder and the year otherwise,
				// reusing the recycled view as a TextView.
				if (convertView == null) {
					result = new TextView(new ContextThemeWrapper(RegistrationHelper.this.parent, R.style.LollipopSpinnerSelectedElement), null, 0);
				} else {
					result = (TextView) convertView;
				}
				if (position == 0) {
					result.setHint(R.string.registration_birthyear);
				} else {
					result.setText(getItem(position).toString());
				}
				return result;
			}
			
			@Override
			public long getItemId(int position) {
				// Example: with previousYear Y, position 1 gives Y - 15 and position 2 gives Y -
				// 16; id 0 is read by validate as no choice, and fillBundle sends the id as the
				// birth year.
				return position == 0 ? 0 : (previousYear - position - MINIMUM_AGE + 1);
			}
			
			@Override
			public int getItemViewType(int position) {
				// The single type of getViewTypeCount.
				return 0;
			}
			
			@Override
			public boolean hasStableIds() {
				// Ids are stable because each position maps to one fixed year for the adapter's
				// lifetime.
				return true;
			}
			
			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
				// leave blank
			}
			
		});
        vAge.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Picking any row clears a shown age error; validate checks the new choice on the
				// next run.
				if (vAge.getTag() == TAG_ERROR) {
					showError(0, R.id.ageErrorIcon, R.id.ageErrorLabel, R.id.age, null);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// do nothing
			}
		});

		vFirstAgreement = (LinkableCheckBox) parent.findViewById(R.id.checkBoxFirstAgreement);
		vFirstAgreement.setTextPostProcessor(new LinkableCheckBox.TextPostProcessor() {
			@Override
			public void processText(Spannable text) {
				// Links the first occurrence of the fixed word in the label; if the label lacks
				// it, setting up the checkbox text throws IllegalStateException.
				final String magicWord = "regulamin";
				int start = text.toString().indexOf(magicWord);
				if (start == -1) {
					throw new IllegalStateException("Say the magic word!");
				} else {
					int end = start + magicWord.length();
					text.setSpan(new ClickableSpan() {
						@Override
						public void updateDrawState(TextPaint ds) {
							// The link colour comes from the checkbox, while the
							// ForegroundColorSpan below paints the same range with the accent
							// colour.
							ds.setColor(vFirstAgreement.getHyperlinkColor());
						}
						
						@Override
						public void onClick(View widget) {
							// Opens the regulations page in whichever app handles a text/html view
							// intent.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse("http://www.moviesite.example/regulations"), "text/html");
							RegistrationHelper.this.parent.startActivity(intent);
						}
					}, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					text.setSpan(new ForegroundColorSpan(RegistrationHelper.this.parent.getResources().getColor(R.color.text_accent)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}			
		});
		// Each legal checkbox gets its own expand/collapse toggle built from a short and a full
		// text resource.
		vFirstAgreement.setLinkAction(getShowMoreAction(parent.getString(R.string.registration_terms_of_service_ellipsized), parent.getString(R.string.registration_terms_of_service)));
		vFirstAgreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any click clears the terms error, whether the box ends up checked or not;
				// validate checks it again on the next run.
				RegistrationHelper.this.showError(0, R.id.tosErrorIcon, R.id.tosErrorLabel, 0, null);
			}
		});

		vSecondAgreement = (LinkableCheckBox) parent.findViewById(R.id.checkBoxSecondAgreement);
		
		vSecondAgreement.setLinkAction(getShowMoreAction(parent.getString(R.string.registration_legal_statement_1_ellipsized), parent.getString(R.string.registration_legal_statement_1)));

		vThirdAgreement = (LinkableCheckBox) parent.findViewById(R.id.checkBoxThirdAgreement);
		
		vThirdAgreement.setLinkAction(getShowMoreAction(parent.getString(R.string.registration_legal_statement_2_ellipsized), parent.getString(R.string.registration_legal_statement_2)));

		vRodoMarketingAgreement = (LinkableCheckBox) parent.findViewById(R.id.checkBoxRodoMarketingAgreement);

		vRodoMarketingAgreement.setLinkAction(getShowMoreAction(parent.getString(R.string.registration_legal_statement_rodo_marketing_ellipsized), parent.getString(R.string.registration_legal_statement_rodo_marketing)));

		View vLoginButtonContainer = parent.findViewById(R.id.loginButtonContainer);
		// The container may be absent from the layout, in which case no listener is set.
		if (vLoginButtonContainer != null) {
			vLoginButtonContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(RegistrationHelper.this.parent, LoginActivity.class);
					// REORDER_TO_FRONT brings an existing LoginActivity in the task to the front
					// instead of stacking a new one; this activity then finishes.
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					RegistrationHelper.this.parent.startActivity(intent);
					RegistrationHelper.this.parent.finish();
				}
			});
		}
	}

	/**
	 * Returns a new listener per call, so each checkbox keeps its own flag; it starts true, so the
	 * first click shows the full text with the less link and the next restores the short text with
	 * the more link.
	 */
	private View.OnClickListener getShowMoreAction(final String ellipsizedText, final String fullText) {
		return new View.OnClickListener() {
			boolean ellipsized = true;
			
			@Override
			public void onClick(View v) {
				LinkableCheckBox checkbox = (LinkableCheckBox) v;
				ellipsized = ! ellipsized;
				if (ellipsized) {
					checkbox.setBaseText(ellipsizedText);
					checkbox.setLinkedText(parent.getString(R.string.common_more));
				} else {
					checkbox.setBaseText(fullText);
					checkbox.setLinkedText(parent.getString(R.string.common_less));
				}
			}
		};
	}

	/**
	 * Clears all five error slots first, then checks mostly visible fields; returns true when at
	 * least one check failed, so true means the form must not be sent.
	 */
	public boolean validate() {
		showError(0, R.id.nickErrorIcon, R.id.nickErrorLabel, vNick.getId(), null);
		showError(0, R.id.nameErrorIcon, R.id.nameErrorLabel, R.id.firstName, null);
		showError(0, R.id.ageErrorIcon, R.id.ageErrorLabel, R.id.age, null);
		showError(0, R.id.sexErrorIcon, R.id.sexErrorLabel, 0, null);
		showError(0, R.id.tosErrorIcon, R.id.tosErrorLabel, 0, null);
		
    	boolean errors = false;
        if (this.vNick.isShown() && ! StringUtil.hasText(vNick.getText())) {
        	errors = true;
        	showError(R.string.registration_msg_fill_in_nick, R.id.nickErrorIcon, R.id.nickErrorLabel, vNick.getId(), null);
        }
        // XOR: an error only when exactly one of first name and surname has text; both empty
        // passes.
        if (this.vName.isShown() && this.vSurname.isShown() && StringUtil.hasText(vName.getText()) ^ StringUtil.hasText(vSurname.getText())) {
        	errors = true;
        	showError(R.string.registration_msg_fill_in_both_names, R.id.nameErrorIcon, R.id.nameErrorLabel, R.id.firstName, null);
        }
        // Id 0 is the placeholder row.
        if (this.vAge.isShown() && vAge.getSelectedItemId() == 0) {
        	errors = true;
        	showError(R.string.registration_msg_fill_in_birthyear, R.id.ageErrorIcon, R.id.ageErrorLabel, R.id.age, null);
        }
        // Unlike the other checks, the first agreement is required even when hidden.
        if (! vFirstAgreement.isChecked()) {
        	errors = true;
        	showError(R.string.registration_msg_accept_agreements, R.id.tosErrorIcon, R.id.tosErrorLabel, 0, null);
        }

        if (vGenderGroup.isShown() && ! vIsMale.isChecked() && ! vIsFemale.isChecked()) {
        	errors = true;
        	showError(R.string.registration_msg_choose_gender, R.id.sexErrorIcon, R.id.sexErrorLabel, 0, null);
        }
        return errors;
	}

	/**
	 * messageResId 0 clears the slot and any other value shows that string; with a field id, the
	 * field's tag and background switch between normal and error, and viewToHideOnError is shown
	 * on clear and made invisible on error.
	 */
	public void showError(int messageResId, int iconResId, int labelResId, int fieldResId, View viewToHideOnError) {
		ImageView errorIcon = (ImageView) parent.findViewById(iconResId);
		TextView errorLabel = (TextView) parent.findViewById(labelResId);
		View field = (fieldResId > 0) ? parent.findViewById(fieldResId) : null;
		if (messageResId == 0) {
			errorIcon.setVisibility(View.INVISIBLE);
			errorLabel.setText(null);
			errorLabel.setVisibility(View.GONE);
			if (field != null) {
				field.setTag(null);
				field.setBackgroundResource(R.drawable.bg_textview_lollipop);
			}
			if (viewToHideOnError != null) {
				viewToHideOnError.setVisibility(View.VISIBLE);
			}
		} else {
	    	errorIcon.setVisibility(View.VISIBLE);
			errorLabel.setText(messageResId);
			errorLabel.setVisibility(View.VISIBLE);
			if (field != null) {
				field.setTag(TAG_ERROR);
				field.setBackgroundResource(R.drawable.bg_textview_lollipop_error);
			}
			if (viewToHideOnError != null) {
				viewToHideOnError.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Copies only visible fields, leaving hidden ones as the bundle already had them; the three
	 * optional agreements are always copied.
	 */
	public void fillBundle(RegisterUser.RegisterUserDataBundle bundle) {
		if (vNick.isShown()) {
			bundle.nick = vNick.getText().toString();
		}
		if (vGenderGroup.isShown()) {
			if (vIsMale.isChecked()) {
				bundle.isMale = Boolean.TRUE;
			} else {
				// Also false when neither button is checked; validate reports that case whenever
				// the group is shown.
				bundle.isMale = Boolean.FALSE;
			}
		}
		if (vName.isShown()) {
			bundle.name = vName.getText().toString();
		}
		if (vSurname.isShown()) {
			bundle.lastName = vSurname.getText().toString();
		}
		if (vAge.isShown()) {
			// The selected id is the birth year itself (see getItemId), sent as a decimal string.
			bundle.birthDate = Long.toString(vAge.getSelectedItemId());
		}
		bundle.agreedToSecondAgreement = vSecondAgreement.isChecked();
		bundle.agreedToThirdAgreement  = vThirdAgreement.isChecked();
		bundle.agreedToMarketing       = vRodoMarketingAgreement.isChecked();
	}

	/**
	 * Passes each field's server result to showError, so a field whose result is 0 has any earlier
	 * error cleared.
	 */
	public void showServerErrors(Bundle serverErrors) {

		showError(
			RegisterUserErrorMessageHelper.getErrorForField(
				RegisterUserErrorMessageHelper.FormField.GLOBAL, serverErrors
			),
			R.id.globalErrorIcon, R.id.globalErrorLabel, 0, null
		);

		showError(
			RegisterUserErrorMessageHelper.getErrorForField(
				RegisterUserErrorMessageHelper.FormField.NICK, serverErrors
			),
			R.id.nickErrorIcon, R.id.nickErrorLabel, vNick.getId(), null
		);

		int nameError = RegisterUserErrorMessageHelper.getErrorForField(
			RegisterUserErrorMessageHelper.FormField.NAME, serverErrors
		);
		showError(nameError, R.id.nameErrorIcon, R.id.nameErrorLabel, R.id.firstName, null);

		// Both name fields share one label: the surname's own error shows there, else the first
		// name's error stays.
		int surnameError = RegisterUserErrorMessageHelper.getErrorForField(
			RegisterUserErrorMessageHelper.FormField.SURNAME, serverErrors
		);
		// Passing the surname id marks the surname field too, using the first name's error when
		// the surname has none.
		showError(surnameError != 0 ? surnameError : nameError, R.id.nameErrorIcon, R.id.nameErrorLabel, R.id.surname, null);

		showError(
			RegisterUserErrorMessageHelper.getErrorForField(
				RegisterUserErrorMessageHelper.FormField.BIRTHDATE, serverErrors
			),
			R.id.ageErrorIcon, R.id.ageErrorLabel, R.id.age, null
		);
	}

}
