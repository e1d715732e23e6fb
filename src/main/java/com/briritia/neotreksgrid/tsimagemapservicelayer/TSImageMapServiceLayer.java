/*
 * Wraps an online image service as a map layer that is initialized on demand and can export its
 * state for offline use. lazyInit starts initialization on the layer's pool executor when the
 * network is up, or reports a failed status at once when it is not. Once the layer is initialized,
 * getServiceDefinition snapshots its display settings, extents and credentials into a
 * TSImageMapServiceDefinition, from which the offline layer can later be rebuilt. The map service
 * and observer delegates are only stored here, for collaborators to set and read.
 */
package com.briritia.neotreksgrid.tsimagemapservicelayer;

import android.content.Context;

import com.esri.android.map.ags.ArcGISImageServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.UserCredentials;
import com.briritia.neotreksgrid.GridConstants;
import com.briritia.neotreksgrid.tsdynamicmapservicelayer.TSTokenHelper;
import com.briritia.neotreksgrid.tslayers.ILazyInitiable;
import com.briritia.neotreksgrid.tslayers.IObservableLayer;
import com.briritia.neotreksgrid.tslayers.TSCredentials;
import com.briritia.neotreksgrid.tslayers.TSLayerObserverDelegate;
import com.briritia.neotreksgrid.tslayers.TSMapServiceDelegate;
import com.briritia.neotreksgrid.tslayers.TSMapServiceDelegateCaller;
import com.briritia.neotreksgrid.tsofflinelayer.TSLayerCache;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.briritia.utils.Log;

import java.util.concurrent.RejectedExecutionException;

/**
 * ArcGISImageServiceLayer based layer implementation
 */
public class TSImageMapServiceLayer extends ArcGISImageServiceLayer implements ITSImageMapServiceLayer, TSMapServiceDelegateCaller, IObservableLayer, ILazyInitiable {

    private TSLayerObserverDelegate observerDelegate;
    private TSMapServiceDelegate mapServiceDelegate;
    private final TSTokenHelper tokenHelper;
    protected TSLayerCache layerCache;
    private boolean gmu;
    private final Context appContext;
    private TSImageMapServiceDefinition definition;

    public TSImageMapServiceLayer(String url, UserCredentials credentials, boolean isGMU, OnStatusChangedListener listener, Context appContext) {
        super(url, null, credentials, false);

        // Only the application context is kept, so the layer does not hold on to a shorter-lived
        // context such as an Activity; lazyInit uses it for the network check.
        this.appContext = appContext.getApplicationContext();

        gmu = isGMU;
        TSTokenHelper helper = new TSTokenHelper(credentials);
        tokenHelper = helper;

        setOnStatusChangedListener(listener);
    }

    /**
     * Built at most once: after the first successful call the cached object is returned, so later
     * changes to contrast, opacity or extents are not reflected. Before the layer is initialized
     * it returns null and caches nothing, so callers must ask again after initialization.
     */
    public TSImageMapServiceDefinition getServiceDefinition() {

        if (this.definition != null) {
            return this.definition;
        }

        if (!this.isInitialized()) {
            return null;
        }

        // Filled locally and cached only once complete
        TSImageMapServiceDefinition definition = new TSImageMapServiceDefinition();
        definition.serviceURL = this.getUrl();
        definition.maxScale = super.getMaxScale();
        definition.minScale = super.getMinScale();
        definition.contrast = this.getContrast();
        definition.brightness = this.getBrightness();
        definition.initialExtent = this.getInitialExtent();
        SpatialReference sr = this.getSpatialReference();
        // Falls back to Web Mercator when the layer has no spatial reference yet, so the stored id
        // is never read from a null reference.
        if (sr == null) {
            sr = SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE);
        }
        definition.spatialReference = sr.getID();

        definition.name = this.getName();
        definition.gamma = this.getGamma();
        definition.opacity = this.getOpacity();
        definition.fullExtent = this.getFullExtent();
        // Both extents end up in Web Mercator, and the offline layer builds its tile grid from the
        // stored full extent; when the default reference is already a Web Mercator variant they
        // are kept as they are.
        if (!this.getDefaultSpatialReference().isAnyWebMercator()) {
            definition.fullExtent = (Envelope) GeometryEngine.project(definition.fullExtent,
                    this.getDefaultSpatialReference(),
                    SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE));
            definition.initialExtent = (Envelope) GeometryEngine.project(definition.initialExtent,
                    this.getDefaultSpatialReference(),
                    SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE));
        }
        // Credentials are copied into the serializable TSCredentials wrapper, or left null when
        // the layer has none.
        definition.credentials = this.getCredentials() != null ? new TSCredentials(this.getCredentials()) : null;
        definition.isGMU = gmu;
        definition.defaultSpatialReference = this.getDefaultSpatialReference().getID();

        this.definition = definition;
        return definition;

    }


    /**
     * Every sublayer is treated as visible
     *
     * @param name The name of the sublayer
     * @return Always true
     */
    @Override
    public boolean isSublayerVisible(String name) {
        return true;
    }


    //region TSMapServiceDelegateCaller

    @Override
    public void setMapServiceDelegate(TSMapServiceDelegate mapServiceDelegate) {
        this.mapServiceDelegate = mapServiceDelegate;
    }

    /**
     * Release Map Service Delegate reference
     */
    @Override
    public void removeReferences() {
        this.mapServiceDelegate = null;
    }

    // endregion

    //region IObservableLayer

    /**
     * Get Layer Observer Delegate
     *
     * @return observerDelegate
     */
    @Override
    public TSLayerObserverDelegate getObserverDelegate() {
        return observerDelegate;
    }

    /**
     * Set delegate that should by notified during certain events
     * (e.g. Layer has been initialized)
     *
     * @param observerDelegate
     */
    @Override
    public void setObserverDelegate(TSLayerObserverDelegate observerDelegate) {
        this.observerDelegate = observerDelegate;
    }

    // endregion


    //region ILazyInitiable

    @Override
    public void lazyInit() {
        // Calls made after a successful initialization do nothing.
        if (this.isInitialized()) {
            return;
        }

        // Without a network the layer is marked INITIALIZATION_FAILED with the disconnected error
        // instead of attempting initialization, so status listeners learn of the failure straight
        // away.
        if (!TSUtils.isNetworkAvailable(appContext)) {
            changeStatus(OnStatusChangedListener.STATUS.fromInt(
                    OnStatusChangedListener.STATUS.INITIALIZATION_FAILED.getValue(),
                    GridConstants.ESRI_DISCONNECTED_EXCEPTION));
        } else {
            try {
                // initLayer runs on the layer's pool executor, so the calling thread is not
                // blocked while the layer initializes.
                this.getPoolExecutor().submit(new Runnable() {

                    @Override
                    public void run() {
                        Log.i("Layer", "Initializing online image service %s", getUrl());
                        initLayer();
                    }
                });
            } catch (RejectedExecutionException ex) {
                // ignore the exception
            }
        }
    }
    //endregion

}
