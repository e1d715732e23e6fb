/*
 * Menu choices for sharing, each with a fixed integer id from 0 to 5. fromValue maps an id back to
 * its item, so 4 gives Save, and any other number, such as 6 or -1, gives null.
 */
package com.galrotra.xgps.markupsshare;

public enum ShareMenuItem {
    Message(0),

    Mail(1),

    Twitter(2),

    Facebook(3),

    Save(4),

    Cancel(5);

    private final int id;

    ShareMenuItem(int id) { this.id = id; }
    public int getId() { return id; }

    public static ShareMenuItem fromValue(int value) {
        switch (value) {
            case 0:
                return ShareMenuItem.Message;
            case 1:
                return ShareMenuItem.Mail;
            case 2:
                return ShareMenuItem.Twitter;
            case 3:
                return ShareMenuItem.Facebook;
            case 4:
                return ShareMenuItem.Save;
            case 5:
                return ShareMenuItem.Cancel;
            default:
                return null;
        }
    }
}
