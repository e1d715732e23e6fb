/*
 * Describes one map layer dataset as get/set pairs: its ID, engine type, service URL and
 * alternative URL, scale range, display position, credentials, transparency default and limits,
 * caching options, access flags such as free or public, attribute ordering and filtering, and its
 * sublayers. Two setters, for custom selection and custom transparency, also take an Android
 * Context and a boolean flag, so an implementation can reach platform services when those values
 * change.
 */
package com.briritia.neotreksgrid.tsservice.objects;

import android.content.Context;

import com.briritia.neotreksgrid.TSLayerEngine;

import java.util.Date;
import java.util.List;

public interface ITSDataset {
    int getLayerID();

    void setLayerID(int layerID);

    TSLayerEngine getType();

    void setType(TSLayerEngine mMapType);

    String getUrl();

    void setUrl(String mUrl);

    double getMaxScale();

    void setMaxScale(double mMaxScale);

    double getMinScale();

    void setMinScale(double mMinScale);

    int getPosition();

    void setPosition(int position);

    String getServiceName();

    void setServiceName(String mNameOfService);

    String getDesc();

    void setDesc(String mDescription);

    String getUserName();

    void setUserName(String userName);

    String getPassword();

    void setPassword(String password);

    /**
     * Default, minimum and maximum transparency are three independent doubles, and this interface
     * imposes no ordering between them, so any range rule is left to implementations.
     */
    double getDefaultTransparency();

    void setDefaultTransparency(double defaultTransparency);

    double getMinTransparency();

    void setMinTransparency(double minTransparency);

    double getMaxTransparency();

    void setMaxTransparency(double maxTransparency);

    Date getDateUpdated();

    void setDateUpdated(Date mDateUpdated);

    boolean isAllowCache();

    void setAllowCache(boolean allowCache);

    String getThumbnailLink();

    void setThumbnailLink(String thumbnailLink);

    boolean isShowSublayers();

    void setShowSublayers(boolean mRegistered);

    boolean isBasemap();

    void setBasemap(boolean basemap);

    boolean isDefaultCachedBasemap();

    void setDefaultCachedBasemap(boolean isDefaultCachedBasemap);

    String getEIMD5();

    void setEIMD5(String EIMD5);

    /**
     * The wildcard bound lets each implementation return its own sublayer type; callers read
     * elements as ITSSubLayer but cannot add anything except null through this type.
     */
    List<? extends ITSSubLayer> getSublayers();

    String getAlternativeURL();

    void setAlternativeURL(String alternativeURL);

    boolean isFuseSublayersCache();

    void setFuseSublayersCache(boolean fuseSublayersCache);

    int getCacheVersionID();

    void setCacheVersionID(int cacheVersionID);

    String getAttributesOrder();

    void setAttributesOrder(String attributesOrder);

    String getAttributesFilter();

    void setAttributesFilter(String attributesFilter);

    String getDefaultSublayer();

    void setDefaultSublayer(String defaultSublayer);

    boolean isGmu();

    void setGmu(boolean mIsGmu);

    boolean isFree();

    void setFree(boolean free);

    boolean isFreeOnly();

    void setFreeOnly(boolean freeOnly);

    boolean isPublic();

    void setPublic(boolean accessPublic);

    boolean isCustomSelected();

    void setCustomSelected(boolean isSelected, Context context, boolean textedit);

    double getCustomTransparency();

    void setCustomTransparency(double transparency, Context context, boolean textedit);


}
