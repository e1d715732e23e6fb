/*
 * Callback that receives a user content item's new import status.
 */
package com.briritia.neotreksgrid.tsservice.cms;

interface TSUserContentDelegate {
    void statusChanged(TSContentConstants.TSUserContentStatus status);
}
