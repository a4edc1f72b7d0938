/*
 * Checked exception whose detail message describes a failed configuration download.
 */
package com.talvato.android.quinoa.lib.configuration;

public class ConfigDownloadException extends Exception {

    public ConfigDownloadException(String detailMessage) {
        super(detailMessage);
    }
}
