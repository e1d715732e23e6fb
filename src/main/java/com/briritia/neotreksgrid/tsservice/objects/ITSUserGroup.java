/*
 * Declares get/set pairs for a user group's name and description.
 */
package com.briritia.neotreksgrid.tsservice.objects;

public interface ITSUserGroup {
    public String getGroupName();

    public void setGroupName(String groupName);

    public String getGroupDescription();

    public void setGroupDescription(String description);
}
