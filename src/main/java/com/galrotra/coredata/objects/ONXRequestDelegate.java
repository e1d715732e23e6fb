package com.galrotra.coredata.objects;

/**
 * Delegate interface for ONXRequest objects.
 * 
 *
 */
public interface ONXRequestDelegate {
	/**
	 * Called from ONXRequest when a request is finished.
	 * 
	 * @param request The request that was finished
	 * @param response The result of the request
	 */
	void coreDataRequestFinished(ONXRequest request, ONXResponse response);
}
