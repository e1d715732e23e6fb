package com.briritia.neotreksgrid.tslayers;

/**
 * Interface for delay (lazy) init.
 *
 */
public interface ILazyInitiable {

    /**
     * Call this method, when Layer can be initiated. <br/>
     * Can be used, because some layers needs an MapExtend, which is not supported by
     * normal constructor. <br />
     *
     */
    void lazyInit();
}
