/*
 * Callback that receives the markups list once a background load finishes.
 */
package com.briritia.neotreksgrid.tsmarkups;

import java.util.List;

public interface TSMarkupsLoadDelegate {
    void MarkupsLoaded(List<? extends ITSMarkup> markups);
}
