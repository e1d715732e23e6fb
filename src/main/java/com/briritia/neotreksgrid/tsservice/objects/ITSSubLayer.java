/*
 * Describes a sublayer with get/set pairs for its parent layer ID, its own sublayer ID, a string
 * UID, a thumbnail link, name, description, update date, scale range and visibility flags.
 */
package com.briritia.neotreksgrid.tsservice.objects;

import java.util.Date;

public interface ITSSubLayer {

    public int getLayerID();

    public void setLayerID(int layerID);

    public int getSublayerID();

    public void setSublayerID(int sublayerID);

    public String getUID();

    public void setUID(String mCacheHash);

    public String getThumbnailLink();

    public void setThumbnailLink(String thumbnailLink);

    public String getName();

    public void setName(String mNameOfService);

    public String getDesc();

    public void setDesc(String mDescription);

    public Date getDateUpdated();

    public void setDateUpdated(Date mDateUpdated);

    public double getMaxScale();

    public void setMaxScale(double mMaxScale);

    public double getMinScale();

    public void setMinScale(double mMinScale);

    public boolean isHidden();

    public void setHidden(boolean hidden);

    public boolean isDisplay();

    public void setDisplay(boolean display);

    /**
     * Returns a boxed Boolean, unlike the primitive hidden and display flags, so null can serve as
     * a third, unset state.
     */
    public Boolean getDefaultVisibility();

    public void setDefaultVisibility(Boolean mDefaultVisibility);

}
