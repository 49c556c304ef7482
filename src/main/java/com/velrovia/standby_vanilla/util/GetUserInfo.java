/*
 * Reads the JSON object stored in the default shared preferences under "user_data" once, when the
 * object is built, into a map with string keys, and exposes a few of its fields as strings. Each
 * getter returns the field's toString(), or an empty string when the map was never built, the key
 * is absent or the value is null. Callers therefore never get null from a getter. An instance
 * keeps what it read at construction, so later changes to the preference are not seen by it.
 */
package com.velrovia.standby_vanilla.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velrovia.standby_vanilla.jackson.JOM;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.Map;

public class GetUserInfo {

    SharedPreferences prefs;
    /**
     * Stays null when the constructor's parse throws; every getter checks for this before any
     * lookup.
     */
    Map<String, Object> userData;


    public GetUserInfo(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);


        // If readValue throws for any reason, the exception is only printed and construction still
        // succeeds, leaving userData null so that every getter returns "".
        try {
            // deserialize the user data stored in the shared preferences
            this.userData = JOM.getInstance().readValue(prefs.getString("user_data", ""), new TypeReference<HashMap<String, Object>>() {
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getUsername() {
        // Values that are not strings are converted with toString, so a stored numeric value such
        // as 42 comes back as "42"; the same applies to every getter below.
        return (this.userData != null && this.userData.containsKey("username") && this.userData.get("username") != null) ? this.userData.get("username").toString() : "";
    }

    public String getFullName() {
        return (this.userData != null && this.userData.containsKey("fullname") && this.userData.get("fullname") != null) ? this.userData.get("fullname").toString() : "";
    }

    public String getId() {
        return (this.userData != null && this.userData.containsKey("id") && this.userData.get("id") != null) ? this.userData.get("id").toString() : "";
    }

    public String getCity() {
        return (this.userData != null && this.userData.containsKey("city") && this.userData.get("city") != null) ? this.userData.get("city").toString() : "";
    }

    public String getPhoneNumber() {
        return (this.userData != null && this.userData.containsKey("phonenumber") && this.userData.get("phonenumber") != null) ? this.userData.get("phonenumber").toString() : "";
    }

    public String getEmail() {
        return (this.userData != null && this.userData.containsKey("email") && this.userData.get("email") != null) ? this.userData.get("email").toString() : "";
    }

    public String getDomain() {
        return (this.userData != null && this.userData.containsKey("domain") && this.userData.get("domain") != null) ? this.userData.get("domain").toString() : "";
    }
}
