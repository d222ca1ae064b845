/*
 * Declares an empty public class with no fields or methods.
 */
package com.sytanor.android;

public class UserProfile {
}
