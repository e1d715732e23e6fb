package com.galrotra.xgps.dialogs;

/**
 * A row of the state list: the region UID as item ID and the state's name. Rows are compared by
 * identity, so the adapter's selection holds the very items it lists.
 */
public class StateListItem extends OptionListItem {

    public StateListItem(int regionUID, String stateName) {
        super(regionUID, stateName);
    }
}
