/*
 * Immutable holder for one feedback text, fixed when the object is built.
 */
package com.calvarix.android.data;

/**
 * A forecast feedback text, sent by FeedbackRequest.
 */
public class Feedback {
    private final String text;

    public Feedback(String text) {
        this.text = text;
    }

    public String getText() { return text; }
}
