/*
 * Lowercases text with the Polish locale and folds the 18 Polish diacritic letters (nine lowercase
 * and nine uppercase) to their ASCII base letters, one char at a time. Null input returns null.
 */
package com.sytanor.android.util;

import java.util.Locale;

public class CharConverter {

	public static final Locale LOCALE_PL = new Locale("pl", "PL");

	public static String toLowerCase(String s) {
		return (s == null) ? null : s.toLowerCase(LOCALE_PL);
	}

	public static String toLowerCaseWithoutPolishLetters(String s) {
		// Letters are folded before lowercasing, so "Łódź" becomes "Lodz" and then "lodz".
		s = removePolishLetters(s);
		return (s == null) ? null : s.toLowerCase(LOCALE_PL);
	}

	public static String removePolishLetters(String query) {
		if (query == null) {
			return null;
		} else {
			// Works on a char array copy, so the string passed in is not changed and a new string
			// is built.
			char[] queryTab = query.toCharArray();
			for (int i = 0; i < queryTab.length; i++) {
				queryTab[i] = replacePolishChar(queryTab[i]);
			}
			query = new String(queryTab);
		}
		return query;
	}

	/**
	 * Any char outside the 18 listed letters, including already plain ASCII, is returned
	 * unchanged.
	 */
	public static char replacePolishChar(char c) {
		switch (c) {
			case 'ą':
				return 'a';
			case 'ł':
				return 'l';
			case 'ó':
				return 'o';
			case 'ż':
				return 'z';
			case 'ź':
				return 'z';
			case 'ę':
				return 'e';
			case 'ć':
				return 'c';
			case 'ś':
				return 's';
			case 'ń':
				return 'n';
			case 'Ą':
				return 'A';
			case 'Ł':
				return 'L';
			case 'Ó':
				return 'O';
			case 'Ż':
				return 'Z';
			case 'Ź':
				return 'Z';
			case 'Ę':
				return 'E';
			case 'Ć':
				return 'C';
			case 'Ś':
				return 'S';
			case 'Ń':
				return 'N';
			default:
				return c;
		}
	}

}
