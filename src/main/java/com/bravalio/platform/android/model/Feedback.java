/*
 * Immutable holder for one undelivered report's error code, body and time, all as strings;
 * FeedbackDBManager writes each into the table column of the same name.
 */
package com.bravalio.platform.android.model;

/**
 * A report that could not be delivered to the platform.
 */
public class Feedback {

    private final String errorCode;
    private final String body;
    private final String time;

    public Feedback(String errorCode, String body, String time) {
        this.errorCode = errorCode;
        this.body = body;
        this.time = time;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getBody() {
        return body;
    }

    public String getTime() {
        return time;
    }
}
