/*
 * Mutable holder for one sublayer's display data: key, name, description, thumbnail link, tree
 * level, and flags for selection, visibility, view-only and default status. It has no logic or
 * validation. Strings start null, the tree level starts at 0, and every flag starts false until
 * set.
 */
package com.galrotra.xgps.utils;

public class ONXSublayerInfo
{
    private String key;

    /**
     * The flag fields carry an is prefix, so their setters are setIsSelected, setIsVisible and
     * setIsDefaultSublayer, while the getters are isSelected, isVisible and isDefaultSublayer.
     */
    private boolean isSelected;

    private boolean isVisible;

    private String name;

    private String sublayerDescription;

    /**
     * Any int is accepted, including negatives; nothing here checks it against other sublayers.
     */
    private int treeLevel;

    private String thumbnailLink;

    private boolean viewOnly;

    private boolean isDefaultSublayer;

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public boolean isSelected()
    {
        return isSelected;
    }

    public void setIsSelected(boolean selected)
    {
        isSelected = selected;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getSublayerDescription()
    {
        return sublayerDescription;
    }

    public void setSublayerDescription(String sublayerDescription)
    {
        this.sublayerDescription = sublayerDescription;
    }

    public boolean isVisible()
    {
        return isVisible;
    }

    public void setIsVisible(boolean visible)
    {
        isVisible = visible;
    }

    public int getTreeLevel()
    {
        return treeLevel;
    }

    public void setTreeLevel(int treeLevel)
    {
        this.treeLevel = treeLevel;
    }

    public String getThumbnailLink()
    {
        return thumbnailLink;
    }

    public void setThumbnailLink(String thumbnailLink)
    {
        this.thumbnailLink = thumbnailLink;
    }

    public boolean isViewOnly()
    {
        return viewOnly;
    }

    public void setViewOnly(boolean viewOnly)
    {
        this.viewOnly = viewOnly;
    }

    public boolean isDefaultSublayer()
    {
        return isDefaultSublayer;
    }

    public void setIsDefaultSublayer(boolean isDefaultSublayer)
    {
        this.isDefaultSublayer = isDefaultSublayer;
    }
}
