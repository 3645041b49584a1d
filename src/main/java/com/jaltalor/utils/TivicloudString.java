package com.jaltalor.utils;

/**
 * Texts filled by ResourcesInitializer.initResources from the string resources tivic_<field>;
 * every field is null until it has run. splash_duration is in milliseconds, main_activity is the
 * fully-qualified name of the activity started after the splash, and the splash_path_* fields
 * name the splash images in the assets (an empty value is skipped).
 */
public final class TivicloudString {

    public static String code_blank;
    public static String code_format_incorrect;
    public static String confirm_password_blank;
    public static String confirm_password_differ;
    public static String confirm_password_format_incorrect;
    public static String email_blank;
    public static String email_format_incorrect;
    public static String error_guest_pay_refused;
    public static String main_activity;
    public static String mobile_blank;
    public static String mobile_format_incorrect;
    public static String network_account_does_not_exist;
    public static String network_anti_addiction_error;
    public static String network_email_has_been_bound;
    public static String network_error_handling;
    public static String network_information_already_exists;
    public static String network_information_not_stored;
    public static String network_invalid_app;
    public static String network_invalid_information_submitted;
    public static String network_loading_loading;
    public static String network_loading_login;
    public static String network_loading_pay;
    public static String network_login_password_incorrect;
    public static String network_not_available;
    public static String network_parameter_error;
    public static String network_register_username_exists;
    public static String network_timed_out;
    public static String network_unknown_error;
    public static String password_blank;
    public static String password_format_incorrect;
    public static String perssion_toast_show_text;
    public static String splash_duration;
    public static String token_app_not_installed_tips;
    public static String token_app_url_not_authorize;
    public static String update_check_content_failed;
    public static String update_check_content_net_error;
    public static String update_check_title_failed;
    public static String update_check_title_net_error;
    public static String username_blank;
    public static String username_exists;
    public static String username_format_incorrect;
    public static String splash_path_1;
    public static String splash_path_2;
    public static String splash_path_3;
    public static String splash_path_4;
    public static String splash_path_5;
}
