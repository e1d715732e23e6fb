/*
 * Mutable holder that pairs an ONXBundle with status flags: purchased, expired, free, free with an
 * account and visible for the current extent. It has no logic. The flags are not derived from the
 * bundle and are set independently. Each flag starts false and the bundle starts null until a
 * setter runs.
 */
package com.galrotra.xgps.utils;

import com.galrotra.coredata.bundles.ONXBundle;

public class ONXBundleInfo
{
    private ONXBundle bundle;
    private boolean purchased;
    /**
     * Stored independently of the other flags; no combination is rejected, so a bundle can be both
     * free and purchased.
     */
    private boolean expired;
    private boolean free;
    private boolean freeWithAccount;
    private boolean visibleForCurrentExtent;

    public ONXBundle getBundle()
    {
        return bundle;
    }

    public void setBundle(ONXBundle bundle)
    {
        this.bundle = bundle;
    }

    public boolean isPurchased()
    {
        return purchased;
    }

    public void setPurchased(boolean purchased)
    {
        this.purchased = purchased;
    }

    public boolean isExpired()
    {
        return expired;
    }

    public void setExpired(boolean expired)
    {
        this.expired = expired;
    }

    public boolean isFree()
    {
        return free;
    }

    public void setFree(boolean free)
    {
        this.free = free;
    }

    public boolean isFreeWithAccount()
    {
        return freeWithAccount;
    }

    public void setFreeWithAccount(boolean freeWithAccount)
    {
        this.freeWithAccount = freeWithAccount;
    }

    public boolean isVisibleForCurrentExtent()
    {
        return visibleForCurrentExtent;
    }

    public void setVisibleForCurrentExtent(boolean visibleForCurrentExtent)
    {
        this.visibleForCurrentExtent = visibleForCurrentExtent;
    }
}
