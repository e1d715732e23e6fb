package com.galrotra.xgps.markupsshare;

/**
 * Why a markup could not be saved: a title and a message for the user.
 */
public class ONXSaveMarkupError {

    private final String title;
    private final String message;

    public ONXSaveMarkupError(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
