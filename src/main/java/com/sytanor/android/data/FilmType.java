/*
 * Maps film-type codes, either the int constants 0 to 2 or the strings film, serial and videogame,
 * to plural string resources, and resolves them through the app's Resources for a given quantity.
 */
package com.sytanor.android.data;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;

public final class FilmType {

	public static final int FILM = 0;
	public static final int SERIAL = 1;
	public static final int GAME = 2;

	/**
	 * Any int other than the three constants throws IllegalStateException.
	 */
	public static int getDescriptionId(int filmType){
		int ret;
		switch (filmType) {
			case FILM:
				ret = R.plurals.filmType_film;
				break;
			case SERIAL:
				ret = R.plurals.filmType_serial;
				break;
			case GAME:
				ret = R.plurals.filmType_game;
				break;
			default:
				throw new IllegalStateException("Illegal filmType value");
		}
		return ret;
	}
	
	/**
	 * Returns -1 for any other text, and getDescription(String, int) passes that result straight
	 * to getQuantityString; a null argument throws at the first equals call.
	 */
	public static int getDescriptionId(String filmType) {
		if(filmType.equals("film"))
			return R.plurals.filmType_film;
		if(filmType.equals("serial"))
			return R.plurals.filmType_serial;
		if(filmType.equals("videogame"))
			return R.plurals.filmType_game;
		return -1;
	}

	public static String getDescription(String filmType, int quantity){
		return Sytanor.getApp().getResources().getQuantityString(getDescriptionId(filmType), quantity);
	}
	
	public static String getDescription(int filmType, int quantity){
		return Sytanor.getApp().getResources().getQuantityString(getDescriptionId(filmType), quantity);
	}

	public static String getDescriptionForOneQuantity(int filmType) {
		return Sytanor.getApp().getResources().getQuantityString(getDescriptionId(filmType), 1);
	}
}
