package com.sytanor.android.rodo.model;

/**
 * Consent language: a two-letter lower-case ISO 639-1 code, e.g. "pl".
 */
public final class Language
{

  private final String code;

  public Language (String code)
  {
    this.code = code;
  }

  public String getCode ()
  {
    return code;
  }
}
