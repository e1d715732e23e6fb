/*
 * Maps six markup menu entries to fixed integer ids and back.
 */
package com.galrotra.xgps.markupsshare;

/**
 * Represents integer IDs to map enum values
 */
public enum MarkupMenuItem {

    Back(0),
    Color(1),
    Style(2),
    Width(3),
    Units(4),
    Symbol(5);

    private final int id;

    public int getId() { return id; }

    MarkupMenuItem(int id) { this.id = id; }

    public static MarkupMenuItem fromValue(int id) {
        for (MarkupMenuItem markupMenuItem : MarkupMenuItem.values()) {
            if (markupMenuItem.getId() == id){
                return markupMenuItem;
            }
        }
        // Any unmatched id, such as 9, returns Back, so the result is never null.
        return MarkupMenuItem.Back;
    }
}
