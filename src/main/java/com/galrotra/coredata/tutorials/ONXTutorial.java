/*
 * Gson fills each field from the service JSON under its SerializedName key, and the getters and
 * setters only read and write those fields. getPlayerType is the one derived value: it passes the
 * stored link type to ONXVideoPlayerType.fromValue at each call, so a later setLinkType changes
 * the result at once.
 */
package com.galrotra.coredata.tutorials;

import com.google.gson.annotations.SerializedName;
import com.galrotra.coredata.ONXVideoPlayerType;
import com.galrotra.coredata.objects.ONXAbstractDeltaObject;

/**
 * A video tutorial from GetTutorials, stored in the Tutorials table. LinkType names the player
 * ("Vimeo" or "Youtube").
 */
public class ONXTutorial extends ONXAbstractDeltaObject {

    /**
     * Stays 0 when the JSON has no TutorialID key, since Gson leaves a missing field at its
     * default.
     */
    @SerializedName("TutorialID")
    private int tutorialID;

    @SerializedName("Name")
    private String name;

    @SerializedName("Title")
    private String title;

    @SerializedName("Link")
    private String link;

    @SerializedName("LinkType")
    private String linkType;

    /**
     * A missing Position key also leaves 0 here.
     */
    @SerializedName("Position")
    private int position;

    public int getTutorialID() {
        return tutorialID;
    }

    public void setTutorialID(int tutorialID) {
        this.tutorialID = tutorialID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLinkType() {
        return linkType;
    }

    public void setLinkType(String linkType) {
        this.linkType = linkType;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * The player for the link type; anything but "Vimeo" plays on YouTube.
     */
    public ONXVideoPlayerType getPlayerType() {
        return ONXVideoPlayerType.fromValue(linkType);
    }
}
