/*
 * Mutable holder that pairs an ONXLayer with its ONXUserLayer and a set of state flags, purchase
 * options and an expiration date. It only stores and returns values through plain getters and
 * setters, with no validation and no links between fields. Every flag is false and every reference
 * is null until its setter is called.
 */
package com.galrotra.xgps.layersbasemaps;

import com.galrotra.coredata.layer.ONXLayer;
import com.galrotra.coredata.layer.ONXUserLayer;
import com.galrotra.coredata.products.ONXPurchasable;

import java.util.Date;
import java.util.List;

public class ONXLayerInfo {
	/**
	 * The layer this info describes. UpdateTagVisibilityTask reads its tag data to match tags.
	 */
	private ONXLayer layer;
	/**
	 * UpdateTagVisibilityTask calls setSelected on this, so it must be non-null for any info
	 * passed to that task whose layer matches.
	 */
	private ONXUserLayer userLayer;
	/**
	 * Both visibility flags are stored as given; nothing here works them out from a map scale or
	 * extent.
	 */
	private boolean visibleForCurrentScale;
	private boolean visibleForCurrentExtent;
    /**
     * Purchase-related flags are independent; setting one does not change another, so callers keep
     * them consistent.
     */
    private boolean purchased;
    private boolean expired;
    private boolean free;
    private boolean freeOnly;
	private boolean freeWithAccount;
    private boolean favorite;
	private boolean loadedOnMap;
	private boolean selected;
	private boolean trial;
	private boolean tagsEnabled;
	/**
	 * Stored and returned as the same list reference, so changes made through the getter affect
	 * this info.
	 */
	private List<ONXPurchasable> purchasables;
    /**
     * Null until set; nothing compares it against the expired flag.
     */
    private Date expirationDate;

	public ONXLayer getLayer() {
		return layer;
	}

	public void setLayer(ONXLayer layer) {
		this.layer = layer;
	}

    public boolean isVisibleForCurrentScale() {
        return visibleForCurrentScale;
    }

    public void setVisibleForCurrentScale(boolean visibleForCurrentScale) {
        this.visibleForCurrentScale = visibleForCurrentScale;
    }

    public boolean isVisibleForCurrentExtent() {
        return visibleForCurrentExtent;
    }

    public void setVisibleForCurrentExtent(boolean visibleForCurrentExtent) {
        this.visibleForCurrentExtent = visibleForCurrentExtent;
    }

	public boolean isPurchased() {
		return purchased;
	}

	public void setPurchased(boolean purchased) {
		this.purchased = purchased;
	}

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public boolean isFree() {
		return free;
	}

	public void setFree(boolean free) {
		this.free = free;
	}

	public boolean isFreeOnly() {
		return freeOnly;
	}

	public void setFreeOnly(boolean freeOnly) {
		this.freeOnly = freeOnly;
	}

    public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public boolean isFreeWithAccount() {
		return freeWithAccount;
	}

	public void setFreeWithAccount(boolean freeWithAccount) {
		this.freeWithAccount = freeWithAccount;
	}

	public boolean isLoadedOnMap() {
		return loadedOnMap;
	}

	public void setLoadedOnMap(boolean loadedOnMap) {
		this.loadedOnMap = loadedOnMap;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public List<ONXPurchasable> getPurchasables() {
		return purchasables;
	}

	public void setPurchasables(List<ONXPurchasable> purchasables) {
		this.purchasables = purchasables;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public boolean isTrial() {
		return trial;
	}

	public void setTrial(boolean trial) {
		this.trial = trial;
	}

	public ONXUserLayer getUserLayer() {
		return userLayer;
	}

	public void setUserLayer(ONXUserLayer userLayer) {
		this.userLayer = userLayer;
	}

	public boolean isTagsEnabled() {
		return tagsEnabled;
	}

	public void setTagsEnabled(boolean tagsEnabled) {
		this.tagsEnabled = tagsEnabled;
	}
}
