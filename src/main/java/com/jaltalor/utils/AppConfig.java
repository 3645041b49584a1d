/*
 * Holds server-supplied app settings in static fields shared across the process. Constructing an
 * AppConfig from a JSON response copies each recognised key into those fields, and callers then
 * read them through the static getters. The instance itself stores nothing, so a later response
 * overwrites earlier values key by key, and absent keys keep their previous or default values.
 */
package com.jaltalor.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {
    private static String facebookPageUrl = "";
    public static Boolean closeFbUserRegister = true;
    public static Boolean closeGuestRegister = false;
    /**
     * Stays 0 until a response supplies guest_bind_email.
     */
    public static int guestBindEmail;

    public AppConfig(JSONObject response) {
        if (response != null) {
            // Keys are applied in order, so a JSONException on one key, such as a non-numeric
            // guest_bind_email, skips the keys after it while those already applied stay set.
            try {
                if (response.has("facebook_page_url")) {
                    AppConfig.setFacebookPageUrl(response
                            .getString("facebook_page_url"));
                }
                if (response.has("guest_bind_email")) {
                    AppConfig.setGuestBindEmail(response.getInt("guest_bind_email"));
                }

                if (response.has("close_fb_user_register")) {
                    int closeResult = response.getInt("close_fb_user_register");
                    // Any value other than 1, such as 0 or 2, sets the flag to false.
                    AppConfig.setCloseFbUserRegister(closeResult == 1);
                }

                if (response.has("close_guest_register")) {
                    int closeResult = response.getInt("close_guest_register");
                    // Only 1 changes this flag; any other value leaves it as it already was
                    // instead of clearing it.
                    if (closeResult == 1) {
                        AppConfig.setCloseGuestRegister(true);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public static String getFacebookPageUrl() {
        return facebookPageUrl;
    }

    public static void setGuestBindEmail(int code) {
        guestBindEmail = code;
    }

    public static void setCloseFbUserRegister(Boolean closeFbUserRegister) {
        AppConfig.closeFbUserRegister = closeFbUserRegister;
    }

    public static void setFacebookPageUrl(String facebookPageUrl) {
        AppConfig.facebookPageUrl = facebookPageUrl;
    }

    public static int getGuestBindEmail() {
        return guestBindEmail;
    }

    public static void setCloseGuestRegister(Boolean closeGuestRegister) {
        AppConfig.closeGuestRegister = closeGuestRegister;
    }

    public static Boolean getCloseFbUserRegister() {
        return closeFbUserRegister;
    }

    public static Boolean getCloseGuestRegister() {
        return closeGuestRegister;
    }
}
