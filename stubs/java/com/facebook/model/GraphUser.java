// Stand-in for the Facebook Android SDK 3.x interface model.GraphUser (sign-in service, not
// rebuilt). Only the getters the app calls; getProperty comes from GraphObject in the SDK.
package com.facebook.model;

public interface GraphUser {

	String getFirstName();

	String getLastName();

	String getBirthday();

	Object getProperty(String propertyName);
}
