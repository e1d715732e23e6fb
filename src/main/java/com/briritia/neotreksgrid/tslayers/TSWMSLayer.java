package com.briritia.neotreksgrid.tslayers;

/**
 * Holds only an order value and no other layer state.
 */
class TSWMSLayer {

    // just new order on map
    public int  order;
}
