/*
 * Describes a user through identity, login name, email, password and role fields. It also carries
 * the user's group, account, subscription end date, session timeout, list of logged device strings
 * and available datasets.
 */
package com.briritia.neotreksgrid.tsservice.objects;

import java.util.Date;
import java.util.List;

public interface ITSUser {
    int getUserId();

    void setUserId(int userID);

    String getUserName();

    void setUserName(String userLogin);

    String getLoginName();

    void setLoginName(String loginName);

    String getEmail();

    void setEmail(String email);

    void setPassword(String password);

    String getPassword();

    String getUserRole();

    void setUserRole(String userRole);

    ITSUserGroup getUserGroup();

    Date getUserSubscriptionEnd();

    void setUserSubscriptionEnd(Date date);

    ITSAccount getAccount();

    /**
     * Together with isAnonymous, this flag has no setter here, so callers can only read it.
     */
    boolean isAccountValid();

    List<? extends ITSDataset> getDatasets();

    int getSessionTimeout();

    void setSessionTimeout(int sessionTimeout);

    List<String> getLoggedDevices();

    void setLoggedDevices(List<String> loggedDevices);

    boolean isAnonymous();

    void updatePassword(String newPass);

    void updateExpirationDate(Date date);
}
