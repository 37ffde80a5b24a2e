package com.norridex.drive.ui.fragments;

/**
 * The answer to a file upload: {"url":"..."}, the address the gateway keeps the file under.
 */
public class ImageResponse {
    /**
     * Gson fills this from the "url" key; it stays null when the answer lacks that key.
     */
    private String url;

    public String getUrl() {
        return url;
    }
}
