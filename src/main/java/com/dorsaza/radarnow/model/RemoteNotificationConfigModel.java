/*
 * Holds one notification configuration decoded from JSON by Gson: each annotated field binds to
 * the key named in its @SerializedName, and four static nested classes carry the build-version
 * range and the text, image and webpage payloads. The getters and setters only store and return
 * values and never check one field against another, so a contentType that names a payload does not
 * make that payload non-null, and readers must check it themselves. toString joins every field,
 * nested objects included, into one line for logging.
 */
package com.dorsaza.radarnow.model;

import com.google.gson.annotations.SerializedName;

public class RemoteNotificationConfigModel {

    /**
     * A long primitive, so Gson leaves it at 0 when the key is missing; a value of 0 cannot tell
     * "absent" from a real version 0.
     */
    @SerializedName("notification_version")
    private long notificationVersion;

    @SerializedName("display_screen")
    private String displayScreen;

    @SerializedName("content_type")
    private String contentType;

    @SerializedName("title")
    private String title;

    /**
     * Defaults to false when the key is absent, so the secondary button text and action are set
     * but unused unless the JSON sends true.
     */
    @SerializedName("enable_secondary_button")
    private boolean enableSecondaryButton;

    @SerializedName("primary_button_text")
    private String primaryButtonText;

    @SerializedName("secondary_button_text")
    private String secondaryButtonText;

    /**
     * Kept as a raw string with no parsing or validation here; the caller decides how to act on
     * it.
     */
    @SerializedName("secondary_button_action")
    private String secondaryButtonAction;

    @SerializedName("action_url")
    private String actionUrl;

    /**
     * Gson sets this and the three content fields below to null when their keys are absent, so
     * every getter for them can return null.
     */
    @SerializedName("app_version")
    private AppVersion appVersion;

    /**
     * At most one of these payloads is expected per notification, but nothing here enforces that;
     * several or none may be set at once.
     */
    @SerializedName("text_content")
    private TextContent textContent;

    @SerializedName("image_content")
    private ImageContent imageContent;

    @SerializedName("webpage_content")
    private WebpageContent webpageContent;

    public long getNotificationVersion() {
        return notificationVersion;
    }

    public void setNotificationVersion(long notificationVersion) {
        this.notificationVersion = notificationVersion;
    }

    public String getDisplayScreen() {
        return displayScreen;
    }

    public void setDisplayScreen(String displayScreen) {
        this.displayScreen = displayScreen;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isEnableSecondaryButton() {
        return enableSecondaryButton;
    }

    public void setEnableSecondaryButton(boolean enableSecondaryButton) {
        this.enableSecondaryButton = enableSecondaryButton;
    }

    public String getPrimaryButtonText() {
        return primaryButtonText;
    }

    public void setPrimaryButtonText(String primaryButtonText) {
        this.primaryButtonText = primaryButtonText;
    }

    public String getSecondaryButtonText() {
        return secondaryButtonText;
    }

    public void setSecondaryButtonText(String secondaryButtonText) {
        this.secondaryButtonText = secondaryButtonText;
    }

    public String getSecondaryButtonAction() {
        return secondaryButtonAction;
    }

    public void setSecondaryButtonAction(String secondaryButtonAction) {
        this.secondaryButtonAction = secondaryButtonAction;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public AppVersion getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(AppVersion appVersion) {
        this.appVersion = appVersion;
    }

    public TextContent getTextContent() {
        return textContent;
    }

    public void setTextContent(TextContent textContent) {
        this.textContent = textContent;
    }

    public ImageContent getImageContent() {
        return imageContent;
    }

    public void setImageContent(ImageContent imageContent) {
        this.imageContent = imageContent;
    }

    public WebpageContent getWebpageContent() {
        return webpageContent;
    }

    public void setWebpageContent(WebpageContent webpageContent) {
        this.webpageContent = webpageContent;
    }

    /**
     * String concatenation renders null fields as the text null and calls each nested object's
     * toString, so an absent image block shows as imageContent=null.
     */
    @Override
    public String toString() {
        return "RemoteNotificationConfigModel{" +
                "notificationVersion=" + notificationVersion +
                ", displayScreen='" + displayScreen + '\'' +
                ", contentType='" + contentType + '\'' +
                ", title='" + title + '\'' +
                ", enableSecondaryButton=" + enableSecondaryButton +
                ", primaryButtonText='" + primaryButtonText + '\'' +
                ", secondaryButtonText='" + secondaryButtonText + '\'' +
                ", secondaryButtonAction='" + secondaryButtonAction + '\'' +
                ", actionUrl='" + actionUrl + '\'' +
                ", appVersion=" + appVersion +
                ", textContent=" + textContent +
                ", imageContent=" + imageContent +
                ", webpageContent=" + webpageContent +
                '}';
    }

    /**
     * Both bounds are int primitives defaulting to 0 when absent, and nothing checks that the
     * minimum is not above the maximum.
     */
    public static class AppVersion {
        @SerializedName("min_app_build_version")
        private int minAppBuildVersion;

        @SerializedName("max_app_build_version")
        private int maxAppBuildVersion;

        public int getMinAppBuildVersion() {
            return minAppBuildVersion;
        }

        public void setMinAppBuildVersion(int minAppBuildVersion) {
            this.minAppBuildVersion = minAppBuildVersion;
        }

        public int getMaxAppBuildVersion() {
            return maxAppBuildVersion;
        }

        public void setMaxAppBuildVersion(int maxAppBuildVersion) {
            this.maxAppBuildVersion = maxAppBuildVersion;
        }

        @Override
        public String toString() {
            return "AppVersion{" +
                    "minAppBuildVersion=" + minAppBuildVersion +
                    ", maxAppBuildVersion=" + maxAppBuildVersion +
                    '}';
        }
    }

    public static class TextContent {
        private String description;

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return "TextContent{" +
                    "description='" + description + '\'' +
                    '}';
        }
    }

    /**
     * image_url is mapped by annotation while description again falls back to its field name;
     * renaming that field in Java would change the JSON key it reads.
     */
    public static class ImageContent {
        @SerializedName("image_url")
        private String imageUrl;

        private String description;

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return "ImageContent{" +
                    "imageUrl='" + imageUrl + '\'' +
                    ", description='" + description + '\'' +
                    '}';
        }
    }

    /**
     * url has no annotation, so it binds to the JSON key "url" exactly as the field is named.
     */
    public static class WebpageContent {
        private String url;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public String toString() {
            return "WebpageContent{" +
                    "url='" + url + '\'' +
                    '}';
        }
    }
}
