package com.galrotra.coredata.layer;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.briritia.neotreksgrid.TSLayerEngine;
import com.briritia.neotreksgrid.tsservice.objects.ITSDataset;
import com.briritia.neotreksgrid.tsservice.objects.ITSSubLayer;
import com.briritia.utils.collections.CollectionMap;
import com.briritia.utils.collections.CollectionUtils;
import com.briritia.utils.collections.ICollectionMap;
import com.galrotra.coredata.ONXTagGroup;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBLayer;
import com.galrotra.coredata.objects.ONXAbstractDeltaObject;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import briritia.com.coredatasecuritylibrary.SecurityUtils;

/**
 * Basic info about the layer.
 */
@SuppressWarnings("unused")
public class ONXLayer extends ONXAbstractDeltaObject implements ITSDataset {

    /**
     * Selected layer.
     */
    private transient boolean customSelected;

    /**
     * Layer is favorite.
     */
    private transient boolean customFavorite;

    /**
     * Layer transparency.
     */
    private transient double customTransparency;

    /**
     * Is layer a basemap.
     */
    private transient boolean isBasemap;

    /**
     * Unique layer identifier.
     */
    @SerializedName("LayerID")
    private int layerID;

    /**
     * Backend layer version id.
     */
    @SerializedName("CacheVersionID")
    private int cacheVersionID;

    /**
     * Description.
     */
    @SerializedName("Description")
    private String desc;

    /**
     * User name used for authentication.
     */
    @SerializedName("UserName")
    private String userName;

    /**
     * Encrypted user password.
     */
    @SerializedName("Password")
    private String password;

    /**
     * Service name.
     */
    @SerializedName("ServiceName")
    private String serviceName;

    /**
     * Image thumbnail url.
     */
    @SerializedName("ThumbnailLink")
    private String thumbnailLink;

    /**
     * Rendering type.
     */
    @SerializedName("Type")
    private TSLayerEngine type;

    /**
     * Rendering url.
     */
    @SerializedName("URL")
    private String url;

    /**
     * Does this layer provide public access?
     */
    @SerializedName("IsPublic")
    private boolean isPublic;

    /**
     * Minimal scale to show the layer
     */
    @SerializedName("MinScale")
    private double minScale;

    /**
     * Maximal scale to show the layer
     */
    @SerializedName("MaxScale")
    private double maxScale;

    /**
     * Shows if a layer should be cached on the device.
     */
    @SerializedName("AllowCache")
    private boolean allowCache;

    /**
     * Flag defines if the  sublayers will be rendered.
     */
    @SerializedName("ShowSublayers")
    private boolean showSublayers;

    /**
     * Flag defines if the layer is free.
     */
    @SerializedName("IsFree")
    private boolean isFree;

    /**
     * Shows if the layer is free only
     */
    @SerializedName("FreeOnly")
    private boolean freeOnly;

    /**
     * Attribute filter.
     */
    @SerializedName("AttributesFilter")
    private String attributesFilter;

    /**
     * Attribute order.
     */
    @SerializedName("AttributesOrder")
    private String attributesOrder;

    /**
     * Name of default sublayer name.
     */
    @SerializedName("DefaultSublayer")
    private String defaultSublayer;

    /**
     * Information about global cached basemap
     */
    @SerializedName("DefaultCachedBasemap")
    private boolean defaultCachedBasemap;

    /**
     * Is default favorite set by ONX
     */
    @SerializedName("IsFavorite")
    private boolean defaultFavorite;

    /**
     * Position in the layers list
     */
    @SerializedName("Position")
    private int position;

    /**
     * Max transparency of the layer
     */
    @SerializedName("MaxTransparency")
    private double maxTransparency;

    /**
     * Min transparency of the layer
     */
    @SerializedName("MinTransparency")
    private double minTransparency;

    /**
     * Default transparency of the layer
     */
    @SerializedName("DefaultTransparency")
    private double defaultTransparency;

    /**
     * Alternative URL for caching
     */
    @SerializedName("AlternativeURL")
    private String alternativeURL;

    /**
     * Edit instructions for the layer
     */
    @SerializedName("EIMD5")
    private String EIMD5;

    /**
     * Sublayers
     */
    @SerializedName("SubLayers")
    private List<ONXSublayer> sublayers;

    /**
     * Should this layer use the Fused Cache of GMU data?
     */
    @SerializedName("FuseSublayersCache")
    private boolean fuseSublayersCache;

    /**
     * Does this Layer have GMU data?
     */
    @SerializedName("GMU")
    private boolean gmu;

    /**
     * Region this layer is associated with
     */
    @SerializedName("RegionUID")
    private Integer regionUID;

    /**
     * HTML Header for web presentation of metadata
     */
    @SerializedName("Header")
    private String header;

    /**
     * Gson fills this field directly and never calls setTagDtos, so parsing alone leaves tagMap
     * null until tags are added.
     */
    @SerializedName("Tags")
    private List<ONXTagsDto> tagDtos;

    /**
     * Transient, so Gson neither reads nor writes it. It is created lazily by ensureTagMap.
     */
    private transient ICollectionMap<ONXTagGroup, String> tagMap;



    @Override
    public int getLayerID() {
        return this.layerID;
    }

    @Override
    public void setLayerID(int layerID) {
        this.layerID = layerID;
    }

    /**
     * Transient and not in the JSON. It is set only by code such as ONXBasemapsRequest after
     * parsing.
     */
    @Override
    public boolean isBasemap() {
        return this.isBasemap;
    }

    @Override
    public void setBasemap(boolean basemap) {
        isBasemap = basemap;
    }

    @Override
    public int getCacheVersionID() {
        return this.cacheVersionID;
    }

    @Override
    public void setCacheVersionID(int cacheVersionID) {
        this.cacheVersionID = cacheVersionID;
    }

    @Override
    public String getDesc() {
        return this.desc;
    }

    @Override
    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Override
    public String getUserName() {
        return this.userName;
    }

    @Override
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String getPassword() {
        return this.password;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String getServiceName() {
        return this.serviceName;
    }

    @Override
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public String getThumbnailLink() {
        return this.thumbnailLink;
    }

    @Override
    public void setThumbnailLink(String thumbnailLink) {
        this.thumbnailLink = thumbnailLink;
    }

    @Override
    public TSLayerEngine getType() {
        return this.type;
    }

    @Override
    public void setType(TSLayerEngine type) {
        this.type = type;
    }

    @Override
    public String getUrl() {
        return this.url;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean isPublic() {
        return this.isPublic;
    }

    @Override
    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    @Override
    public double getMinScale() {
        return this.minScale;
    }

    @Override
    public void setMinScale(double minScale) {
        this.minScale = minScale;
    }

    @Override
    public double getMaxScale() {
        return this.maxScale;
    }

    @Override
    public void setMaxScale(double maxScale) {
        this.maxScale = maxScale;
    }

    @Override
    public boolean isAllowCache() {
        return this.allowCache;
    }

    @Override
    public void setAllowCache(boolean allowCache) {
        this.allowCache = allowCache;
    }

    @Override
    public boolean isShowSublayers() {
        return this.showSublayers;
    }

    @Override
    public void setShowSublayers(boolean showSublayers) {
        this.showSublayers = showSublayers;
    }

    @Override
    public boolean isFree() {
        return this.isFree;
    }

    @Override
    public void setFree(boolean free) {
        isFree = free;
    }

    @Override
    public boolean isFreeOnly() {
        return this.freeOnly;
    }

    @Override
    public void setFreeOnly(boolean freeOnly) {
        this.freeOnly = freeOnly;
    }

    @Override
    public String getAttributesFilter() {
        return this.attributesFilter;
    }

    @Override
    public void setAttributesFilter(String attributesFilter) {
        this.attributesFilter = attributesFilter;
    }

    @Override
    public String getAttributesOrder() {
        return this.attributesOrder;
    }

    @Override
    public void setAttributesOrder(String attributesOrder) {
        this.attributesOrder = attributesOrder;
    }

    @Override
    public String getDefaultSublayer() {
        return this.defaultSublayer;
    }

    @Override
    public void setDefaultSublayer(String defaultSublayer) {
        this.defaultSublayer = defaultSublayer;
    }

    @Override
    public boolean isDefaultCachedBasemap() {
        return this.defaultCachedBasemap;
    }

    @Override
    public void setDefaultCachedBasemap(boolean defaultCachedBasemap) {
        this.defaultCachedBasemap = defaultCachedBasemap;
    }

    @Override
    public int getPosition() {
        return this.position;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public double getMaxTransparency() {
        return this.maxTransparency;
    }

    @Override
    public void setMaxTransparency(double maxTransparency) {
        this.maxTransparency = maxTransparency;
    }

    @Override
    public double getMinTransparency() {
        return this.minTransparency;
    }

    @Override
    public void setMinTransparency(double minTransparency) {
        this.minTransparency = minTransparency;
    }

    @Override
    public double getDefaultTransparency() {
        return this.defaultTransparency;
    }

    @Override
    public void setDefaultTransparency(double defaultTransparency) {
        this.defaultTransparency = defaultTransparency;
    }

    @Override
    public String getAlternativeURL() {
        return this.alternativeURL;
    }

    @Override
    public void setAlternativeURL(String alternativeURL) {
        this.alternativeURL = alternativeURL;
    }

    @Override
    public String getEIMD5() {
        return this.EIMD5;
    }

    @Override
    public void setEIMD5(String EIMD5) {
        this.EIMD5 = EIMD5;
    }

    /**
     * Returns the same list as getONXSublayers, typed for the ITSSubLayer interface. It is null
     * when the JSON had no SubLayers.
     */
    @Override
    public List<? extends ITSSubLayer> getSublayers() {
        return sublayers;
    }

    public List<ONXSublayer> getONXSublayers() {
        return this.sublayers;
    }

    public void setONXSublayers(List<ONXSublayer> sublayers) {
        this.sublayers = sublayers;
    }

    /**
     * An Integer so a missing RegionUID stays null. Unboxing it to int would throw.
     */
    public Integer getRegionUID() {
        return regionUID;
    }

    public void setRegionUID(Integer regionUID) {
        this.regionUID = regionUID;
    }

    public void setDefaultFavorite(boolean favorite) {
        this.defaultFavorite = favorite;
    }

    /**
     * Returns true if the layer is defined as a favourite.
     *
     * @return true if the layer is defined as a favourite.
     */
    public boolean isDefaultFavorite() {
        return defaultFavorite;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    @Override
    public boolean isGmu() {
        return gmu;
    }

    @Override
    public void setGmu(boolean gmu) {
        this.gmu = gmu;
    }

    @Override
    public boolean isFuseSublayersCache() {
        return this.fuseSublayersCache;
    }

    @Override
    public void setFuseSublayersCache(boolean fuseSublayersCache) {
        this.fuseSublayersCache = fuseSublayersCache;
    }

    // ---- Values that can be saved by user ----

    public boolean isCustomFavorite() {
        return this.customFavorite;
    }

    @Override
    public boolean isCustomSelected() {
        return this.customSelected;
    }

    @Override
    public double getCustomTransparency() {
        return this.customTransparency;
    }

    /**
     * The context is not used. The shared DB helper saves the layer only when updateDBValue is
     * true; otherwise the change is held only in this transient field.
     */
    public void setCustomFavorite(boolean selected, Context context, boolean updateDBValue) {
        this.customFavorite = selected;
        if (updateDBValue) {
            final ONXDBHelper dbHelper = ONXDBHelper.getInstance();
            ONXDBLayer.updateAndSaveCustomValues(this, dbHelper);
        }
    }
    /**
     * Unlike the Context overload, nothing is saved when dbHelper is null.
     */
    public void setCustomFavorite(boolean selected, ONXDBHelper dbHelper, boolean updateDBValue) {
        this.customFavorite = selected;
        if (updateDBValue) {
            updateAndSaveCustomValues(dbHelper);
        }
    }

    @Override
    public void setCustomSelected(boolean selected, Context context, boolean updateDBValue) {
        this.customSelected = selected;
        if (updateDBValue) {
            final ONXDBHelper dbHelper = ONXDBHelper.getInstance();
            ONXDBLayer.updateAndSaveCustomValues(this, dbHelper);
        }
    }

    public void setCustomSelected(boolean selected, ONXDBHelper dbHelper, boolean updateDBValue) {
        this.customSelected = selected;
        if (updateDBValue) {
            updateAndSaveCustomValues(dbHelper);
        }
    }

    @Override
    public void setCustomTransparency(double transparency, Context context, boolean updateDBValue) {
        // The value is clamped to [minTransparency, maxTransparency]. With min 0.2 and max 0.8,
        // 0.9 becomes 0.8, 0.1 becomes 0.2, and 0.5 is kept. The min check runs first, so if min >
        // max the result is min. If both limits were absent from the JSON they are 0.0, and every
        // value becomes 0.0.
        if (transparency < this.minTransparency) {
            this.customTransparency = this.minTransparency;
        } else if (transparency > this.maxTransparency) {
            this.customTransparency = this.maxTransparency;
        } else {
            this.customTransparency = transparency;
        }

        if (updateDBValue) {
            final ONXDBHelper dbHelper = ONXDBHelper.getInstance();
            ONXDBLayer.updateAndSaveCustomValues(this, dbHelper);
        }
    }

    /**
     * Same clamp as the Context overload; see the example there.
     */
    public void setCustomTransparency(double transparency, ONXDBHelper dbHelper, boolean updateDBValue) {
        if (transparency < this.minTransparency) {
            this.customTransparency = this.minTransparency;
        } else if (transparency > this.maxTransparency) {
            this.customTransparency = this.maxTransparency;
        } else {
            this.customTransparency = transparency;
        }

        if (updateDBValue) {
            updateAndSaveCustomValues(dbHelper);
        }
    }

    /* ************************************
                 Private methods
    **************************************** */

    // Saves the custom values only when a DB helper is available.
    private void updateAndSaveCustomValues(ONXDBHelper dbHelper) {
        if (dbHelper != null) {
            ONXDBLayer.updateAndSaveCustomValues(this, dbHelper);
        }
    }

    /**
     * Methods For decrypting the User Name and Password
     */
    public void decryptValues(String encryptionKey) {
        // Null or empty values become null without decrypting. Call this once per parsed layer,
        // because a second call would run aesDecrypt on text already decrypted.
        this.password = (this.password == null || this.password.isEmpty()) ? this.password = null :
                SecurityUtils.aesDecrypt(this.password , encryptionKey);

        this.userName = (this.userName == null || this.userName.isEmpty()) ? this.userName= null :
                SecurityUtils.aesDecrypt(this.userName, encryptionKey);

    }

    public List<ONXTagsDto> getTagDtos() {
        return this.tagDtos;
    }

    /**
     * Tags are added to the existing map without clearing it, so tags added earlier remain. A null
     * list leaves the map untouched.
     */
    public void setTagDtos(List<ONXTagsDto> tagDtos) {
        this.tagDtos = tagDtos;

        if (this.tagDtos != null) {
            for (ONXTagsDto tagsDto : tagDtos) {
                // If fromValue yields null for a group id, addTags's null check skips those names.
                this.addTags(tagsDto.getNames(), ONXTagGroup.fromValue(tagsDto.getGroupId()));
            }
        }
    }

    public Collection<String> getTagsByGroup(ONXTagGroup group) {
        Collection<String> items;

        if (this.tagMap == null) {
            // Collections.EMPTY_SET is immutable, so callers must not add to the result. It is
            // also returned when a group has no entry.
            items = Collections.EMPTY_SET;
        } else {
            items = this.tagMap.get(group);

            if (items == null) {
                items = Collections.EMPTY_SET;
            }
        }

        return items;
    }

    /**
     * Add an ONXTagUID to this ONXLayer object
     *
     * @param name Name of the tag being added to the ONXLayer.
     * @param group ONXTagGroup that the tag is a member of.
     */
    public void addTag(String name, ONXTagGroup group) {
        // A null name or group is ignored silently.
        if (name != null && group != null) {
            this.ensureTagMap().add(group, name);
        }
    }

    /**
     * Add multiple tags to an ONXLayer.
     *
     * @param names Multiple string names of the tags to add to the ONXLayer.
     * @param group ONXTagGroup that the tags should be members of.
     */
    public void addTags(Collection<String> names, ONXTagGroup group) {
        if (names != null && group != null) {
            this.ensureTagMap().addAll(group, names);
        }
    }

    /**
     * Remove an ONXTagUID from this ONXLayer object
     *
     * @param name Name of the tag being removed from the ONXLayer.
     * @param group ONXTagGroup that the tag is being removed from.
     */
    public void removeTag(String name, ONXTagGroup group) {
        if (name != null && group != null) {
            // ensureTagMap creates an empty map even on a layer with no tags, so tagMapNull
            // returns false afterwards.
            this.ensureTagMap().removeValue(group, name);
            // Removing a group once it is empty makes getTagsByGroup fall back to the shared empty
            // set.
            this.disposeTagGroup(group, this.ensureTagMap());
        }
    }

    /**
     * Remove multiple tags from an ONXLayer.
     *
     * @param names Multiple string names of the tags to remove from the ONXLayer.
     * @param group ONXTagGroup that the tags should be removed from.
     */
    public void removeTags(Collection<String> names, ONXTagGroup group) {
        if (names != null && group != null) {
            this.ensureTagMap().removeAll(group, names);
            this.disposeTagGroup(group, this.ensureTagMap());
        }
    }

    /**
     * Method that handles removing a ONXTagGroup, if the sets contained in it are empty.
     *
     * @param group ONXTagGroup that we are checking removal for.
     * @param tagMap Collection map we are checking against.
     */
    private void disposeTagGroup(ONXTagGroup group, ICollectionMap<ONXTagGroup, String> tagMap) {
        Collection<String> names = tagMap.get(group);

        if (CollectionUtils.isEmpty(names)) {
            tagMap.remove(group);
        }
    }

    /**
     * Will Ensure that this classes data map has been setup.
     *
     * @return the tag map of this object.
     */
    private ICollectionMap<ONXTagGroup, String> ensureTagMap() {
        if (this.tagMap == null) {
            // Groups are keyed in a hash map, and each group's names sit in a linked hash set. A
            // repeated name is stored once, and names keep the order they were added.
            this.tagMap = new CollectionMap<>(CollectionMap.MAP_TYPE.HASH_MAP,
                    CollectionMap.COLLECTION_TYPE.LINKED_HASH_SET);
        }

        return this.tagMap;
    }

    /**
     * Returns true if the tag map is null
     * @return true if the tag map is null
     */
    public boolean tagMapNull() {
        // True only until the first add or remove. It stays false after the map has been emptied
        // again.
        return tagMap == null;
    }
}
