package com.sytanor.android.rodo.model;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * IAB Europe TCF v1.1 vendor consent string. The fields are written MSB first in the order of
 * the spec, vendors always as a bit field (EncodingType 0), padded with zeros to a whole byte
 * and encoded as web-safe base64 without padding.
 */
public final class ConsentString
{

  private static final int PURPOSES_BITS = 24;

  private final VersionConfig      versionConfig;
  private final Date               created,
                                   lastUpdated;
  private final int                cmpId,
                                   cmpVersion,
                                   consentScreen;
  private final Language           consentLanguage;
  private final int                vendorListVersion,
                                   maxVendorId;
  private final ArrayList<Integer> allowedPurposes,
                                   allowedVendors;

  public ConsentString (VersionConfig versionConfig, Date created, Date lastUpdated, int cmpId, int cmpVersion,
                        int consentScreen, Language consentLanguage, int vendorListVersion, int maxVendorId,
                        ArrayList<Integer> allowedPurposes, ArrayList<Integer> allowedVendors)
  {
    this.versionConfig     = versionConfig;
    this.created           = created;
    this.lastUpdated       = lastUpdated;
    this.cmpId             = cmpId;
    this.cmpVersion        = cmpVersion;
    this.consentScreen     = consentScreen;
    this.consentLanguage   = consentLanguage;
    this.vendorListVersion = vendorListVersion;
    this.maxVendorId       = maxVendorId;
    this.allowedPurposes   = allowedPurposes;
    this.allowedVendors    = allowedVendors;
  }

  /**
   * Ids are 1-based: purpose id p is bit p-1 of PurposesAllowed, vendor id v is bit v-1 of the
   * bit field. Ids outside 1..24 (purposes) or 1..maxVendorId (vendors) are left out.
   */
  public String getConsentString ()
  {
    StringBuilder bits = new StringBuilder();
    appendBits(bits, versionConfig.getVersion(), 6);
    appendBits(bits, created.getTime() / 100, 36);
    appendBits(bits, lastUpdated.getTime() / 100, 36);
    appendBits(bits, cmpId, 12);
    appendBits(bits, cmpVersion, 12);
    appendBits(bits, consentScreen, 6);
    String language = consentLanguage.getCode();
    appendBits(bits, language.charAt(0) - 'a', 6);
    appendBits(bits, language.charAt(1) - 'a', 6);
    appendBits(bits, vendorListVersion, 12);
    appendIdBits(bits, allowedPurposes, PURPOSES_BITS);
    appendBits(bits, maxVendorId, 16);
    appendBits(bits, 0, 1); // EncodingType: bit field
    appendIdBits(bits, allowedVendors, maxVendorId);

    byte[] bytes = new byte[(bits.length() + 7) / 8];
    for(int i = 0; i < bits.length(); i++)
    {
      if(bits.charAt(i) == '1')
      {
        bytes[i / 8] |= 0x80 >>> (i % 8);
      }
    }
    return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }

  private static void appendBits (StringBuilder bits, long value, int width)
  {
    for(int i = width - 1; i >= 0; i--)
    {
      bits.append(((value >>> i) & 1) == 1 ? '1' : '0');
    }
  }

  private static void appendIdBits (StringBuilder bits, ArrayList<Integer> ids, int width)
  {
    char[] field = new char[width];
    Arrays.fill(field, '0');
    for(Integer id : ids)
    {
      if(id >= 1 && id <= width)
      {
        field[id - 1] = '1';
      }
    }
    bits.append(field);
  }
}
