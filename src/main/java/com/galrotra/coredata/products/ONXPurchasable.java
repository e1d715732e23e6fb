/*
 * Contract for an item the app can sell. ONXProduct implements it, and ONXAcquireProductRequest's
 * constructor copies the subscription days, months and in-app identifier from it.
 */
package com.galrotra.coredata.products;

import android.content.Context;

import com.galrotra.coredata.ONXProductModel;

public interface ONXPurchasable {
    int getID();
    void setID(int id);

    ONXProductModel getProductModel();
    void setProductModel(ONXProductModel model);

    String getName();
    void setName(String name);

    String getDesc();
    void setDesc(String desc);

    String getThumbnailLink();
    void setThumbnailLink(String thumbnailLink);

    boolean isEnabled();
    void setEnabled(boolean enabled);

    boolean isAvailableForPurchase();
    void setAvailableForPurchase(boolean availableForPurchase);

    boolean isShowExpirationWarning();
    void setShowExpirationWarning(boolean showExpirationWarning);

    /**
     * Passing true asks for the identifier with a subscription postfix; ONXAcquireProductRequest
     * passes false.
     */
    String getInAppProductIdentifier(boolean appendSubscriptionPostfix);
    void setInAppProductIdentifier(String inAppProductIdentifier);

    int getSubscriptionDays();
    void setSubscriptionDays(int subscriptionDays);

    int getSubscriptionMonths();
    void setSubscriptionMonths(int subscriptionMonths);

    /**
     * Unlike setShowExpirationWarning, ONXProduct's version also writes the flag to the database.
     */
    void updateShowExpirationWarning(boolean showExpirationWarning, Context context);
}
