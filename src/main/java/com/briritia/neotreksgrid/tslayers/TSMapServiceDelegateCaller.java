/*
 * Contract for objects that accept a map service delegate and can later drop their references.
 */
package com.briritia.neotreksgrid.tslayers;

public interface TSMapServiceDelegateCaller {

    void setMapServiceDelegate(TSMapServiceDelegate delegate);

    void removeReferences();
}
