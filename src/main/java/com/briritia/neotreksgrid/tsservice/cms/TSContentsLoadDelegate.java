package com.briritia.neotreksgrid.tsservice.cms;

import java.util.List;

/**
 * Delegate called when we finish loading array of user contents
 */
public interface TSContentsLoadDelegate {
    /**
     * Receives the list of user contents once loading finishes.
     */
    void ContentsLoaded(List<TSUserContent> contents);
}
