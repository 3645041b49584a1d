/*
 * Lets the game ask which third-party platforms can share, and start a share on one of them by
 * name with a ShareRequest describing the content. The outcome goes to the ShareHandler as a
 * ShareEvent rather than being returned. ShareRequest is not Serializable and can hold a Bitmap,
 * so it is handed to the share activity through the static Holder slot instead of an Intent extra.
 */
package com.jaltalor.manager;

import android.app.Activity;
import android.graphics.Bitmap;

import com.jaltalor.event.handler.ShareHandler;

import java.util.List;

/**
 * Shares through a named third-party platform; the outcome reaches the handler as a ShareEvent.
 */
public interface ShareManager {

    public boolean isPlatformEnabled(String platformName);

    public void requestShare(Activity activity, String platformName, ShareRequest shareRequest, ShareHandler shareHandler);

    public List<String> getEnabledPlatformNames();

    /**
     * What to share. Share mode 1 is an app invite with pictureLink as its preview.
     */
    public static class ShareRequest {

        private String message;
        private String appName;
        private String description;
        private String caption;
        private String pictureLink;
        /**
         * pictureSource holds an in-memory image, while pictureLink is only a string.
         */
        private Bitmap pictureSource;
        /**
         * shareMode is 0 when never set.
         */
        private int shareMode;
        private String targetLink;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getCaption() {
            return caption;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        public String getPictureLink() {
            return pictureLink;
        }

        public void setPictureLink(String pictureLink) {
            this.pictureLink = pictureLink;
        }

        public Bitmap getPictureSource() {
            return pictureSource;
        }

        public void setPictureSource(Bitmap pictureSource) {
            this.pictureSource = pictureSource;
        }

        public int getShareMode() {
            return shareMode;
        }

        public void setShareMode(int shareMode) {
            this.shareMode = shareMode;
        }

        public String getTargetLink() {
            return targetLink;
        }

        public void setTargetLink(String targetLink) {
            this.targetLink = targetLink;
        }

        /**
         * Hands a request to the share activity, which reads it once and clears it.
         */
        public static class Holder {
            /**
             * A single static slot for the whole process. A second request stored before the share
             * activity reads the first replaces it, and the stored request stays referenced until
             * it is cleared.
             */
            public static ShareRequest request;
        }
    }
}
