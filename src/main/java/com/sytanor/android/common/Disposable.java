package com.sytanor.android.common;

/**
 * Can be disposed.
 */
public interface Disposable {
  /**
   * A single method, so holders can release resources without knowing the concrete type.
   */
  public void dispose();
}
