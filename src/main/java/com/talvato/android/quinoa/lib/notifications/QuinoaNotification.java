/*
 * Data holder for one survey notification, with no setters, filled field by field from JSON by
 * Gson through the @SerializedName keys. NotificationSender reads its title, text and ticker to
 * build the system notification, and its id, url and redirect handler for the click and dismiss
 * broadcasts. equals, hashCode and toString all cover the same seven fields and handle null fields
 * explicitly, so an instance filled only in part still compares and prints without throwing.
 */
package com.talvato.android.quinoa.lib.notifications;

import com.google.gson.annotations.SerializedName;

public class QuinoaNotification {

    /**
     * These strings decide which JSON property fills each field, so changing a key changes
     * parsing, while renaming the Java field does not.
     */
    @SerializedName("id")
    private String id;
    @SerializedName("title")
    private String title;
    @SerializedName("text")
    private String text;
    @SerializedName("ticker")
    private String ticker;
    @SerializedName("url")
    private String url;
    /**
     * A boxed Long, so an absent interval stays null rather than becoming 0.
     */
    @SerializedName("interval")
    private Long interval;
    @SerializedName("redirect_handler")
    private String redirectHandler;


    public QuinoaNotification(String id, String title, String text, String ticker, String url,
                              Long interval, String redirectHandler) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.ticker = ticker;
        this.url = url;
        this.interval = interval;
        this.redirectHandler = redirectHandler;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof QuinoaNotification)) {
            return false;
        }

        QuinoaNotification that = (QuinoaNotification) o;

        // Each field is compared null-safely: two nulls match, and a null against a value does
        // not.
        if (id != null ? !id.equals(that.id) : that.id != null) {
            return false;
        }
        if (title != null ? !title.equals(that.title) : that.title != null) {
            return false;
        }
        if (text != null ? !text.equals(that.text) : that.text != null) {
            return false;
        }
        if (ticker != null ? !ticker.equals(that.ticker) : that.ticker != null) {
            return false;
        }
        if (url != null ? !url.equals(that.url) : that.url != null) {
            return false;
        }
        if (interval != null ? !interval.equals(that.interval) : that.interval != null) {
            return false;
        }
        return redirectHandler != null ? redirectHandler.equals(that.redirectHandler) : that.redirectHandler == null;
    }

    public String getId() {
        return id;
    }

    public Long getInterval() {
        return interval;
    }

    public String getRedirectHandler() {
        return redirectHandler;
    }

    public String getText() {
        return text;
    }

    public String getTicker() {
        return ticker;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int hashCode() {
        // Combines the fields in the same order as equals with the multiplier 31, counting null as
        // 0. An instance with every field null hashes to 0, which agrees with equals.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (ticker != null ? ticker.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (interval != null ? interval.hashCode() : 0);
        result = 31 * result + (redirectHandler != null ? redirectHandler.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "QuinoaNotification{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", text='" + text + '\'' +
                ", ticker='" + ticker + '\'' +
                ", url='" + url + '\'' +
                ", interval=" + interval +
                ", redirectHandler='" + redirectHandler + '\'' +
                '}';
    }
}
