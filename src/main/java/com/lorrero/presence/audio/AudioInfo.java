package com.lorrero.presence.audio;

/**
 * A plain mutable holder with no validation; any field may be null.
 */
public class AudioInfo {

    public String url;
    public String title;
    public String path;

    public boolean amr;

    public AudioInfo() { }

    public AudioInfo(String url, String title, String path, boolean amr) {
        this.url = url;
        this.title = title;
        this.path = path;
        this.amr = amr;
    }
}
