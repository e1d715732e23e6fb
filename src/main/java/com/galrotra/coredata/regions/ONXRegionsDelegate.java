/*
 * Callbacks through which the regions layer and its operations report loading, initialization and
 * query outcomes.
 */
package com.galrotra.coredata.regions;

public interface ONXRegionsDelegate {

	void regionsLayerDidLoad(ONXRegionsLayer regionsLayer);

	void didFinishRegionsQuery(ONXRegionsOperation op, boolean result);

	void regionsLayerLoadFailed();

	void featureLayerInitialized();

}
