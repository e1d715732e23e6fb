/*
 * Receives each tile-convert operation that finished without interruption.
 */
package com.briritia.neotreksgrid.tsofflinelayer;

public interface TSTileConvertOperationDelegate
{
	
	void tileSliced(TSTileConvertOperation op);
	
}
