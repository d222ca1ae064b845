/*
 * Builds a consent string only when the user has opted in to personalised ads, and returns an
 * empty string otherwise. For a logged-in user the opt-in is their personalizedAdvertising flag.
 * For an anonymous user it is the boolean stored under "rodo.anonymous.personalizedAds" in the
 * default shared preferences, which defaults to false. When consent is given, a ConsentString is
 * built from the latest VersionConfig, the current time as both dates, zero CMP fields, Polish
 * language and fixed purpose and vendor lists, and its encoded form is returned.
 */
package com.sytanor.android.rodo.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sytanor.android.Sytanor;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.rodo.model.ConsentString;
import com.sytanor.android.rodo.model.Language;
import com.sytanor.android.rodo.model.VersionConfig;

import java.util.ArrayList;
import java.util.Date;

public final class RodoUtil
{

  /**
   * Every string built here declares the "pl" language code.
   */
  private static final Language CONSENT_LANGUAGE = new Language("pl");

  /**
   * Private so the class is used only through its static method.
   */
  private RodoUtil ()
  {
  }

  public static String getRodoConsentString ()
  {
    // Init
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Sytanor.getApp());

    // No consent string unless "Personalised ads" is enabled
    if(UserSession.isLoggedIn())
    {
      // A null flag counts as no consent, the same as false.
      if(UserSession.getLoggedUser().personalizedAdvertising == null || UserSession.getLoggedUser().personalizedAdvertising == false)
      {
        return "";
      }
    }
    else if(!settings.getBoolean("rodo.anonymous.personalizedAds", false))
    {
      return "";
    }

    // General data
    Date  creationDate             = new java.util.Date(),
          lastUpdatedDate          = new java.util.Date();

    // The CMP id, version and screen are all zero, and both max values are passed to ConsentString
    // exactly as set here.
    short cmpId                    = 0,
          cmpVersion               = 0,
          consentScreen            = 0,

          maxVendorId              = 42,
          maxPurposesId            = 296;

    // Each call appends. The lists end up holding the purposes 1..5 and the vendors 0..296; IAB ids
    // start at 1, so vendor 0 is left out of the string.
    ArrayList<Integer> consentedPurposesIds  = new ArrayList<Integer>(),
                       consentedVendorsIds   = new ArrayList<Integer>();

    // Consent to purposes 1..5
    int MAX_PURPOSES = 5;
    for(int i = 0; i < MAX_PURPOSES; i++)
    {
      // Index i always equals the current list size, so add(i, ...) appends; the loop yields 1, 2,
      // 3, 4, 5.
      consentedPurposesIds.add(i, i + 1);
    }

    // Consent to vendors 0..296
    int MAX_VENDORS_ID = 297;
    for(int i = 0; i < MAX_VENDORS_ID; i++)
    {
      consentedVendorsIds.add(i, i);
    }

    // Argument order matters: versions and dates first, then the three CMP shorts, language, the
    // two max ids, and finally the purpose and vendor lists.
    ConsentString consentString = new ConsentString(VersionConfig.getLatest(),
                                              creationDate,
                                              lastUpdatedDate,
                                              cmpId,
                                              cmpVersion,
                                              consentScreen,
                                              CONSENT_LANGUAGE,
                                              maxVendorId,
                                              maxPurposesId,
                                              consentedPurposesIds,
                                              consentedVendorsIds
                                              );
    return consentString.getConsentString();
  }
}
