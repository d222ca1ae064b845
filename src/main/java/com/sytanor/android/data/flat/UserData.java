/*
 * Serializable profile of one user, stored inside the persisted session. It keeps the login
 * response fields, parses a text birthday into a Date, and identifies users by numeric id only.
 */
package com.sytanor.android.data.flat;

import android.text.TextUtils;

import com.sytanor.android.util.StringUtil;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class UserData implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public long userId;
	public String nick;
	public String imagePath;
	public String firstAndLastName;
	public int gender;
	public boolean acceptedRODORegulations;
	public Date birthday;
	public Boolean personalizedAdvertising;
	public Boolean sytanorMarketingConsent;

	/**
	 * Null-safe: two nulls match and a single null does not. Otherwise only userId is compared, so
	 * users with different nicks or names still count as equal.
	 */
	public static boolean equals(UserData one, UserData two) {
		boolean result;
		if (one == null) {
			result = (two == null);
		} else if (two == null) {
			result = false;
		} else {
			result = (one.userId == two.userId);
		}
		return result;
	}

	public UserData(long userId, String nick, String imagePath, String firstAndLastName, int gender, String birthday,
			boolean acceptedRODORegulations, Boolean personalizedAdvertising, Boolean sytanorMarketingConsent) {
		this.userId = userId;
		this.nick = nick;
		this.imagePath = imagePath;
		this.firstAndLastName = firstAndLastName;
		this.gender = gender;
		this.acceptedRODORegulations = acceptedRODORegulations;
		this.personalizedAdvertising = personalizedAdvertising;
		this.sytanorMarketingConsent = sytanorMarketingConsent;
		// Birthday arrives as text and is parsed last, so malformed text makes the constructor
		// throw.
		this.setBirthday(birthday);
}
	
	/**
	 * Prefers "First Last (nick)", then the full name alone, then the nick, then an empty string.
	 */
	public String toString(){
		boolean hasNick = !TextUtils.isEmpty(nick);
		boolean hasFirstLast = !TextUtils.isEmpty(firstAndLastName);
        if (!hasFirstLast) { return (hasNick ? nick : "");
		} else if(hasNick) {
            return new StringBuilder(firstAndLastName).append(" (").append(nick).append(")").toString();
        } else {
            return (firstAndLastName);
        }
	}

    /**
     * Reads characters 0–3 as the year, 5–6 as the month and 8–9 as the day, skipping positions 4
     * and 7. For example, "1990-07-15" sets year 1990, month 6 (Calendar months start at 0) and
     * day 15, while "1990" sets only the year. Every field not set, time of day included, keeps
     * the current clock value.
     */
    private synchronized void setBirthday(String strDate){
        if(!StringUtil.hasText(strDate)){
            this.birthday=null;
        }
        else {
            final Calendar cl = Calendar.getInstance();
            cl.set(Calendar.YEAR, Integer.parseInt(strDate.substring(0,4)));
            if(strDate.length()>4){
                cl.set(Calendar.MONTH, Integer.parseInt(strDate.substring(5,7)) -1);
                if(strDate.length()>9){
                    cl.set(Calendar.DAY_OF_MONTH, Integer.parseInt(strDate.substring(8,10)));
                }
            }
            this.birthday=cl.getTime();
        }
    }
	
}
