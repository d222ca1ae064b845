package com.sytanor.android.rodo.model;

/**
 * Version of the IAB consent string format (TCF v1.1 strings carry version 1).
 */
public final class VersionConfig
{

  private static final VersionConfig LATEST = new VersionConfig(1);

  private final int version;

  private VersionConfig (int version)
  {
    this.version = version;
  }

  public static VersionConfig getLatest ()
  {
    return LATEST;
  }

  public int getVersion ()
  {
    return version;
  }
}
