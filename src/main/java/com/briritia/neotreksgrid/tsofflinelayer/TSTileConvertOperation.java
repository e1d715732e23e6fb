/*
 * Runnable that slices one tile of a layer cache and, unless interrupted, reports to the delegate.
 * Cancellation uses the running thread's interrupt flag. sliceAndDiceTile polls it through the
 * callback, and run checks it again afterwards.
 */
package com.briritia.neotreksgrid.tsofflinelayer;

import com.briritia.utils.Log;

public class TSTileConvertOperation implements Runnable
{

	private static final String TAG = "TILECONVERT";

	private TileCacheRequest request;

	private TSTileCache tile;

	private TSLayerCache cache;

	private Integer sublayerID;

	private TSTileConvertOperationDelegate delegate;

	private String error;

	public TSTileConvertOperation(TileCacheRequest request, TSTileCache tile, TSLayerCache cache, Integer sublayerID,
			TSTileConvertOperationDelegate delegate)
	{
		super();
		this.request = request;
		this.tile = tile;
		this.cache = cache;
		this.sublayerID = sublayerID;
		this.delegate = delegate;
	}

	public TileCacheRequest getRequest()
	{
		return request;
	}

	@Override
	public void run()
	{
		this.error = null;

		// Log id built from layer hash, level, row, column and sublayer; a null sublayer prints
		// -1, e.g. "abc-3-7-5--1".
		String operationID = String.format("%s-%d-%d-%d-%d",
				this.cache.getLayerHash(),
				this.tile.getLevel(),
				this.tile.getRow(),
				this.tile.getCol(),
				(this.sublayerID != null ? this.sublayerID : -1));

		Log.d(TAG, "operation started %s", operationID);
		this.cache.sliceAndDiceTile(this.tile, this.sublayerID, new TSLayerCache.TSTileConvertDelegate()
		{

			@Override
			public boolean isCanceled()
			{
				// isInterrupted reads the flag without clearing it, so the check after slicing
				// still sees it.
				final boolean canceled = Thread.currentThread().isInterrupted();

				return canceled;
			}

		});

		// Thread.interrupted clears the flag, so the pooled thread starts its next task
		// uninterrupted.
		if (Thread.interrupted())
		{
			Log.d(TAG, "operation canceled %s", operationID);
		}
		else
		{
			Log.d(TAG, "operation finished %s", operationID);
			// tileSliced is called only on a run that was not interrupted, on the worker thread.
			this.delegate.tileSliced(this);
		}
	}

	public TSTileCache getTile()
	{
		return tile;
	}

	public TSLayerCache getCache()
	{
		return cache;
	}

	public String getError() {
		return error;
	}

	public Integer getSublayerID() {
		return sublayerID;
	}

	public TSTileConvertOperationDelegate getDelegate() {
		return delegate;
	}
}
