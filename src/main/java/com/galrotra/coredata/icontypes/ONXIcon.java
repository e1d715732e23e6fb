/*
 * Holds one icon record that Gson fills from the service's IconID, Name and Link fields, plus a
 * local processing state that Gson skips because the field is transient. The state enum tracks an
 * icon from download through markup generation to ready. The name and path methods build cache
 * file names from the icon ID, so the request code can write, find and prune the icon and markup
 * PNGs on disk.
 */
package com.galrotra.coredata.icontypes;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.briritia.neotreksgrid.utilities.GetCachePath;
import com.galrotra.coredata.objects.ONXAbstractDeltaObject;

import java.io.File;

public class ONXIcon extends ONXAbstractDeltaObject {
    /**
     * The ids 0, 1 and 2 pair with fromValue, so a state can be turned into an int and back again.
     */
    public enum ONXIconState {
        DownloadRequired(0),
        GenerationRequired(1),
        Ready(2);

        private final int id;

        ONXIconState(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * An unknown value such as 7 or -1 falls back to DownloadRequired, the state that
         * downloadIconImages acts on.
         */
        public static ONXIconState fromValue(int iconStateValue) {
            switch (iconStateValue) {
                case 0:
                    return DownloadRequired;
                case 1:
                    return GenerationRequired;
                case 2:
                    return Ready;
                default:
                    return DownloadRequired; // Consider this the initial state
            }
        }
    }

    @SerializedName("IconID")
    private int iconID;

    @SerializedName("Name")
    private String name;

    @SerializedName("Link")
    private String link;

    // Does not map to JSON
    private transient ONXIconState iconState;


    public int getIconID() {
        return iconID;
    }

    public void setIconID(int iconID) {
        this.iconID = iconID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public ONXIconState getIconState() {
        return iconState;
    }

    public void setIconState(ONXIconState iconState) {
        this.iconState = iconState;
    }

    /**
     * For icon ID 42 this gives icon_42.png, and getMarkupName gives mark_42.png.
     * deleteIconAndMarkupImages keeps only these names, so they must stay in step with the formats
     * in iconPath and markPath.
     */
    public String getIconName() {
        return String.format("icon_%d.png", this.getIconID());
    }

    public String getMarkupName() {
        return String.format("mark_%d.png", this.getIconID());
    }

    /**
     * Joins the cache icons directory and the icon file name, giving for ID 42 a path ending in
     * icon_42.png.
     */
    public String iconPath(Context context) {
        GetCachePath cachePathProvider = GetCachePath.getInstance(context);
        return cachePathProvider.getIconsPath() + File.separator + String.format("icon_%d.png", this.getIconID());
    }

    public String markPath(Context context) {
        GetCachePath cachePathProvider = GetCachePath.getInstance(context);
        return cachePathProvider.getIconsPath() + File.separator + String.format("mark_%d.png", this.getIconID());
    }
}
