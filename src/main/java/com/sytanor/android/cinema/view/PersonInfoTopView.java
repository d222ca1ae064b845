/*
 * Fills a person page header with the name, a birth block (real name, date, age, place, height),
 * an optional death block (date and age at death) and a photo. setPersonData drives everything,
 * and helper methods supply the gendered titles and the age text. getAge(Person) measures up to
 * the death date when there is one and otherwise up to today. The age therefore shows in the birth
 * block for a living person and in the death block otherwise. imageHint remembers the photo
 * request and is reset on null data and on detach, so the same person's photo loads again only
 * after such a reset.
 */
package com.sytanor.android.cinema.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ImageHint;
import com.sytanor.android.api.ImageHintHelper;
import com.sytanor.android.api.ImageLoader;
import com.sytanor.android.data.db.Person;
import com.sytanor.android.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PersonInfoTopView extends RelativeLayout {
	
	private TextView vPersonName;
	
	private TextView vBirthTitle;
	private TextView vBirthData;
	
	private TextView vDeathTitle;
	private TextView vDeathData;
	
	private ImageView vThumb;
	
	private ImageHint imageHint;
	
	public static PersonInfoTopView inflateInstance(ViewGroup root) {
		PersonInfoTopView myView = (PersonInfoTopView) LayoutInflater.from(root.getContext()).inflate(
				R.layout.person_info_top_view, root, false);
		return myView;
	}
	
	public PersonInfoTopView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PersonInfoTopView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		vPersonName = (TextView) findViewById(R.id.personName);
		vBirthTitle = (TextView) findViewById(R.id.birthTitle);
		vBirthData = (TextView) findViewById(R.id.birthData);
		vDeathTitle = (TextView) findViewById(R.id.deathTitle);
		vDeathData = (TextView) findViewById(R.id.deathData);
		vThumb = (ImageView) findViewById(R.id.thumb);
	}
	
	public void setPersonData(Person person) {
		if (person == null) {
			clearImage();
			vPersonName.setText("");
			
			vBirthTitle.setVisibility(View.GONE);
			vBirthData.setVisibility(View.GONE);
			vBirthData.setText("");
			
			vDeathTitle.setVisibility(View.GONE);
			vDeathData.setVisibility(View.GONE);
			vDeathData.setText("");
		} else {
			vPersonName.setText(person.name);
			
			// The birth block appears only with a birth date, even though getBirthAndHeightData
			// could fill the real name, place or height without one.
			if (StringUtil.hasText(person.birthDate)) {
				vBirthTitle.setVisibility(View.VISIBLE);
				vBirthTitle.setText(getBirthTitle(person));
				vBirthData.setVisibility(View.VISIBLE);
				vBirthData.setText(getBirthAndHeightData(person));
			} else {
				vBirthTitle.setVisibility(View.GONE);
				vBirthData.setVisibility(View.GONE);
			}
			
			// The death block follows the same rule, keyed on deathDate.
			if (StringUtil.hasText(person.deathDate)) {
				vDeathTitle.setVisibility(View.VISIBLE);
				vDeathTitle.setText(getDeathTitle(person));
				vDeathData.setVisibility(View.VISIBLE);
				vDeathData.setText(getDeathData(person));
			} else {
				vDeathTitle.setVisibility(View.GONE);
				vDeathData.setVisibility(View.GONE);
			}
			
			loadImage(person);
		}
	}
	
	private String getBirthTitle(Person person) {
		if (person.isMale()) {
			return getResources().getString(R.string.person_male_birthDataTitle);
		} else if (person.isFemale()) {
			return getResources().getString(R.string.person_female_birthDataTitle);
		}
		return getResources().getString(R.string.person_birthDataTitle);
	}
	
	private String getBirthAndHeightData(Person person) {
		// imie i nazwisko
		String birthData = "";
		if (StringUtil.hasText(person.realName))
			birthData += person.realName + ",\n";
		
		// data urodzenia
		if (StringUtil.hasText(person.birthDate)) {
			birthData += StringUtil.formatIncompleteDate(person.birthDate, getResources().getConfiguration().locale);
			
			// jesli aktor nie jest zmarly to dopisuje wiek		
			if (!StringUtil.hasText(person.deathDate))
				birthData += getAge(person);
		}
		
		// miejsce urodzenia
		if (StringUtil.hasText(person.birthPlace))
			birthData += ", " + person.birthPlace;
		
		// wzrost
		if (person.height != null && person.height > 0) {
			birthData += "\n";
			if (StringUtil.hasText(person.deathDate)) {
				birthData += person.isFemale() ? getResources().getString(R.string.person_height_female, person.height)
						: getResources().getString(R.string.person_height_male, person.height);
			} else
				birthData += getResources().getString(R.string.person_height, person.height);
		}
		// For a living person with every field set, the result is the real name and ",\n", the
		// formatted birth date, the age suffix, ", " and the place, then "\n" and the height line.
		// Parts that are absent are left out together with their separators.
		return birthData;
	}
	
	private int getAge(String birth, String compare) throws ParseException {
		// format yyyy-MM-dd
		
		Date birthDate = null;
		Date compareDate = null;
		int age = -1;
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		// A full date is parsed as it is. A year-month or year-only value is padded to the first
		// month and day, and any other length returns -1 without parsing.
		if (birth.length() == 10) {
			birthDate = dateFormat.parse(birth);
		} else if (birth.length() == 7) {
			birthDate = dateFormat.parse(birth + "-01");
		} else if (birth.length() == 4) {
			birthDate = dateFormat.parse(birth + "-01-01");
		} else {
			return age;
		}
		
		if (compare.length() == 10) {
			compareDate = dateFormat.parse(compare);
		} else if (compare.length() == 7) {
			compareDate = dateFormat.parse(compare + "-01");
		} else if (compare.length() == 4) {
			compareDate = dateFormat.parse(compare + "-01-01");
		} else
			return age;
		
		// Whole calendar years between the two dates, minus one if the birth month and day have
		// not yet come in the compare year. Example: a birth given as year and month becomes the
		// first of that month; a compare date 30 years later but in an earlier month turns 30 into
		// 29.
		age = compareDate.getYear() - birthDate.getYear();
		
		if (birthDate.getMonth() > compareDate.getMonth()) {
			age--;
		} else if (birthDate.getMonth() == compareDate.getMonth()) {
			if (birthDate.getDate() > compareDate.getDate())
				age--;
		}
		
		return age;
	}
	
	private String getAge(Person person) {
		String compare = null;
		if (StringUtil.hasText(person.deathDate)) {
			compare = person.deathDate;
		} else {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
			// Today in the same yyyy-MM-dd form, so the two-argument getAge parses it as a full
			// date.
			compare = fmt.format(new Date(System.currentTimeMillis()));
		}
		
		try {
			int age = getAge(person.birthDate, compare);
			
			// A positive age gets the declined word for years: the death branch formats it through
			// person_death_age with its own word forms, and the living branch wraps the number in
			// parentheses. An age of 0 gives the under-a-year text, and -1 from an unusable length
			// or a parse failure gives an empty string.
			if (age > 0) {
				return StringUtil.hasText(person.deathDate) ? " "
						+ getResources().getString(R.string.person_death_age, age,
								StringUtil.declension(age, getResources().getString(R.string.year_1a),
										getResources().getString(R.string.year_5), getResources().getString(R.string.year_5))) : " ("
						+ age
						+ " "
						+ StringUtil.declension(age, getResources().getString(R.string.year_1),
								getResources().getString(R.string.year_2), getResources().getString(R.string.year_5)) + ")";
			} else if (age == 0) {
				return " " + getResources().getString(R.string.person_death_under_year);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	private String getDeathTitle(Person person) {
		if (person.isMale()) {
			return getResources().getString(R.string.person_male_deathDataTitle);
		} else if (person.isFemale()) {
			return getResources().getString(R.string.person_female_deathDataTitle);
		}
		return getResources().getString(R.string.person_deathDataTitle);
	}
	
	private String getDeathData(Person person) {
		String deathData = StringUtil.formatIncompleteDate(person.deathDate, getResources().getConfiguration().locale);
		// Called only when deathDate has text, so getAge here measures up to the death date.
		deathData = deathData + getAge(person);
		return deathData;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Dropping imageHint on detach means a later setPersonData with the same person starts a
		// new load, because the equals check in loadImage no longer matches.
		clearImage();
	}
	
	private void loadImage(Person person) {
		ImageHint newImageHint = ImageHintHelper.getImageHintLowXHigh(person, 2, 1);
		// With the same hint as before, the current load or image is kept.
		if (imageHint == null || !imageHint.equals(newImageHint)) {
			clearImage();
			imageHint = newImageHint;
			// A load needs both a path and a URL type; otherwise the hint is still stored but no
			// image is requested.
			if (!TextUtils.isEmpty(imageHint.getPath()) && !TextUtils.isEmpty(imageHint.getUrlType())) {
				ImageLoader.getInstance().loadImage(imageHint, vThumb);
			}
		}
	}
	
	private void clearImage() {
		// Cancels only when a hint was stored.
		if (imageHint != null) {
			ImageLoader.getInstance().cancelLoad(vThumb);
			vThumb.setImageDrawable(null);
			imageHint = null;
		}
	}
	
}
