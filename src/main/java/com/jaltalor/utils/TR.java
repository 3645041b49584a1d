/*
 * Gives the rest of the program static int slots for resource ids, one nested holder per resource
 * type, read as plain static fields wherever a layout, view, text, image or style is needed. Every
 * slot starts at the Java default 0 and gets its id only from the initializer named in the class
 * comment, so a read must come after that call. A static final int with a constant initializer
 * would be inlined by the compiler and could not be changed afterwards; public static non-final
 * fields are read at run time, so callers see the ids written then.
 */
package com.jaltalor.utils;

/**
 * Resource ids looked up by name. Each nested class is named after an Android resource type and
 * each field after a resource; ResourcesInitializer.initResources fills them by reflection, so
 * they stay 0 until it has run and must not be final.
 * TR.string also holds tivic_<field> for every field of TivicloudString.
 */
public final class TR {

    /**
     * Android treats 0 as "no resource", so passing any field of this class, or of the holders
     * below, before initialization makes a Resources lookup throw Resources.NotFoundException.
     */
    public static final class anim {
        public static int gg_shake;
    }

    /**
     * This holds the id of a color resource, not a color value: it must be resolved through
     * Resources before it is used for painting, or the id itself would be taken as an ARGB number.
     */
    public static final class color {
        public static int gg_pb_black;
    }

    /**
     * Ids only; the pixel size comes from resolving them through Resources at run time, against
     * the metrics of that Resources object.
     */
    public static final class dimen {
        public static int gg_fifteen_sp;
        public static int gg_seventy_dp;
        public static int gg_three_dp;
    }

    /**
     * Fields are matched to resources by name exactly as spelled, so renaming one, even to correct
     * its spelling, breaks the match unless the resource is renamed too.
     */
    public static final class drawable {
        public static int gg_btn_username_history_close;
        public static int gg_btn_username_history_expand;
        public static int gg_circle_indicator;
        public static int gg_icon_float;
        public static int gg_icon_flost_background_rl;
    }

    /**
     * View ids share one namespace across all layouts, so one field can serve every layout that
     * declares a view with that id; a view is found only in a hierarchy that has been inflated
     * from one of those layouts.
     */
    public static final class id {
        public static int gg_box_username;
        public static int gg_btn_bindemail;
        public static int gg_btn_close;
        public static int gg_btn_close_check;
        public static int gg_btn_close_share;
        public static int gg_btn_facebook_login;
        public static int gg_btn_fast_registration;
        public static int gg_btn_forget_password;
        public static int gg_btn_google_login;
        public static int gg_btn_guest_login;
        public static int gg_btn_login;
        public static int gg_btn_notify_close;
        public static int gg_btn_register;
        public static int gg_btn_share_refresh;
        public static int gg_checkbox_password_visible;
        public static int gg_checkbox_protocol_show;
        public static int gg_et_bindemail;
        public static int gg_et_confirm_password;
        public static int gg_et_password;
        public static int gg_et_share;
        public static int gg_et_username;
        public static int gg_fl_username_history;
        public static int gg_indicator;
        public static int gg_iv_bindemail_alert;
        public static int gg_iv_bindemail_clear;
        public static int gg_iv_close;
        public static int gg_iv_confirm_password_alert;
        public static int gg_iv_confirm_password_clear;
        public static int gg_iv_float_id;
        public static int gg_iv_name_clear;
        public static int gg_iv_password_alert;
        public static int gg_iv_password_clear;
        public static int gg_iv_password_visible;
        public static int gg_iv_protocol_show;
        public static int gg_iv_return;
        public static int gg_iv_share_image;
        public static int gg_iv_username_alert;
        public static int gg_iv_username_clear;
        public static int gg_iv_username_history;
        public static int gg_lv_usernames;
        public static int gg_stage_container;
        public static int gg_title;
        public static int gg_tv_loadingmsg;
        public static int gg_tv_protocol_show;
        public static int gg_tv_share_appname;
        public static int gg_tv_share_caption;
        public static int gg_tv_share_description;
        public static int gg_tv_sharebtn;
        public static int gg_tv_username;
        public static int gg_tx_float_fb_community;
        public static int gg_tx_float_user_center;
        public static int gg_tx_float_visitors_bind_fb;
        public static int gg_vp;
        public static int gg_webview_check;
        public static int gg_webview_payment;
        public static int gg_webview_share;
        public static int gg_webview_user_center;
    }

    /**
     * Layout ids for inflating; the views named in the id holder exist only once a layout
     * containing them has been inflated.
     */
    public static final class layout {
        public static int gg_bind_email;
        public static int gg_check_activity;
        public static int gg_dialog;
        public static int gg_float_layout;
        public static int gg_float_layout_item;
        public static int gg_login_hidden_fb_guest_stage;
        public static int gg_login_hidden_fb_stage;
        public static int gg_login_hidden_guest_stage;
        public static int gg_login_stage;
        public static int gg_notify_activity;
        public static int gg_origin_share_view;
        public static int gg_payment_activity;
        public static int gg_register_stage;
        public static int gg_share_activity;
        public static int gg_stage_layout;
        public static int gg_user_center_activity;
        public static int gg_username_history_listview_item;
        public static int gg_username_history_popwindow;
    }

    /**
     * Two groups: the gg_ fields and server_client_id, which are ids only, and the tivic_ block
     * further down, whose texts are also copied into TivicloudString.
     */
    public static final class string {
        public static int gg_cancel;
        public static int gg_check_update;
        public static int gg_confirm;
        public static int gg_exit_message;
        public static int gg_pay_cancel_tips;
        public static int gg_pay_title;
        public static int gg_paymengt_alertdialog_neutral_button;
        public static int gg_paymengt_alertdialog_positive_button;
        public static int gg_token_retry_tips;
        public static int gg_unlogin;
        public static int gg_update;
        public static int gg_update_retry;
        public static int gg_user_center_exit_text;
        public static int gg_user_center_title_text;
        public static int server_client_id;

        // Texts copied into TivicloudString
        public static int tivic_code_blank;
        /**
         * The tivic_ block has 46 entries, one for each of the 46 TivicloudString fields, with the
         * tivic_ prefix added to the field name; because the pairing goes by name, a new
         * TivicloudString field needs a matching entry here.
         */
        public static int tivic_code_format_incorrect;
        public static int tivic_confirm_password_blank;
        public static int tivic_confirm_password_differ;
        public static int tivic_confirm_password_format_incorrect;
        public static int tivic_email_blank;
        public static int tivic_email_format_incorrect;
        public static int tivic_error_guest_pay_refused;
        public static int tivic_main_activity;
        public static int tivic_mobile_blank;
        public static int tivic_mobile_format_incorrect;
        public static int tivic_network_account_does_not_exist;
        public static int tivic_network_anti_addiction_error;
        public static int tivic_network_email_has_been_bound;
        public static int tivic_network_error_handling;
        public static int tivic_network_information_already_exists;
        public static int tivic_network_information_not_stored;
        public static int tivic_network_invalid_app;
        public static int tivic_network_invalid_information_submitted;
        public static int tivic_network_loading_loading;
        public static int tivic_network_loading_login;
        public static int tivic_network_loading_pay;
        public static int tivic_network_login_password_incorrect;
        public static int tivic_network_not_available;
        public static int tivic_network_parameter_error;
        public static int tivic_network_register_username_exists;
        public static int tivic_network_timed_out;
        public static int tivic_network_unknown_error;
        public static int tivic_password_blank;
        public static int tivic_password_format_incorrect;
        public static int tivic_perssion_toast_show_text;
        /**
         * A string resource although it carries a number, so the value reaches code as text and
         * has to be parsed before use.
         */
        public static int tivic_splash_duration;
        public static int tivic_token_app_not_installed_tips;
        public static int tivic_token_app_url_not_authorize;
        public static int tivic_update_check_content_failed;
        public static int tivic_update_check_content_net_error;
        public static int tivic_update_check_title_failed;
        public static int tivic_update_check_title_net_error;
        public static int tivic_username_blank;
        public static int tivic_username_exists;
        public static int tivic_username_format_incorrect;
        /**
         * Five fixed slots matching the five splash_path_ fields of TivicloudString; more images
         * would need new fields in both classes.
         */
        public static int tivic_splash_path_1;
        public static int tivic_splash_path_2;
        public static int tivic_splash_path_3;
        public static int tivic_splash_path_4;
        public static int tivic_splash_path_5;
    }

    /**
     * Style or theme ids, likewise 0 until initialization.
     */
    public static final class style {
        public static int tivic_transparent_dialog;
    }
}
