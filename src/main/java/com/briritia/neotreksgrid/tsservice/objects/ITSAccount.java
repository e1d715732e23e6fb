/*
 * Declares get/set pairs for an account's name, description, and subscription start and end dates,
 * so implementations decide storage and validation.
 */
package com.briritia.neotreksgrid.tsservice.objects;

import java.util.Date;

public interface ITSAccount {
    public String getAccountName();

    public void setAccountName(String accountName);

    public String getAccountDescription();

    public void setAccountDescription(String accountDescription);

    public Date getSubscriptionStart();

    public void setSubscriptionStart(Date date);

    public Date getSubscriptionEnd();

    public void setSubscriptionEnd(Date date);
}
