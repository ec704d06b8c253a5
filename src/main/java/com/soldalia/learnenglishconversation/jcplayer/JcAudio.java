package com.soldalia.learnenglishconversation.jcplayer;

/**
 * One playlist entry of the player: a title and where the audio is, either a URL to stream or the
 * path of a downloaded file. MediaPlayer takes both as its data source.
 */
public class JcAudio {
    private String title;
    private String path;

    private JcAudio(String title, String path) {
        this.title = title;
        this.path = path;
    }

    public static JcAudio createFromURL(String title, String url) {
        return new JcAudio(title, url);
    }

    public static JcAudio createFromFilePath(String title, String filePath) {
        return new JcAudio(title, filePath);
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }
}
