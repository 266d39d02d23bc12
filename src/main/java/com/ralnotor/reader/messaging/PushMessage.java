package com.ralnotor.reader.messaging;

/**
 * A message pushed by the server.
 */
public class PushMessage {
    public final String uid;
    public final String title;
    public final String body;
    public final boolean prestitial;

    public PushMessage(String uid, String title, String body, boolean prestitial) {
        this.uid = uid;
        this.title = title;
        this.body = body;
        this.prestitial = prestitial;
    }

    /** The page of the message: its title over its body. */
    public String getHtml() {
        return "<html><body><h2>" + title + "</h2>" + body + "</body></html>";
    }
}
