/*
 * A plain holder of public, mutable fields for a title, subtitle, cover URL and music flag, filled
 * directly or through the full constructor.
 */
package com.lorrero.presence.audio;

public class AudioInfo {

    public String title;
    public String subTitle;
    public String coverUrl;

    public boolean isMusic;

    public AudioInfo() { }

    public AudioInfo(String title, String subTitle, String coverUrl, boolean isMusic) {
        this.title = title;
        this.subTitle = subTitle;
        this.coverUrl = coverUrl;
        this.isMusic = isMusic;
    }
}
