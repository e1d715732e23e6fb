package com.briritia.neotreksgrid.tsofflinelayer;

import android.util.Log;

import com.briritia.neotreksgrid.GridConstants;
import com.briritia.neotreksgrid.utilities.IPriorityAble;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * Request that is submitted to the Tile cache
 */
public class TileCacheRequest implements IPriorityAble {

    private static String TAG = "TileCacheRequest";

    /**
     * Represents an event of a request
     */
    public static class CacheDebugEvent {

        /**
         * Constructor
         * @param name Name to set
         */
        public CacheDebugEvent(String name){
            this.name = name;
            // The time is taken when the event is created, so history entries carry the moment
            // they were added.
            this.date = new Date();
        }

        /**
         * Name of the event
         */
        public String name;

        /**
         * Date of the event
         */
        public Date date;

    }


    /**
     * Handler for the request
     */
    public interface ITileCacheRequestHandler{

        /**
         * Submits the request to its target
         * @param request
         */
        void submitRequest(TileCacheRequest request);

        /**
         * Processes the request by its target
         * @param request
         */
        void processRequest(TileCacheRequest request);

    }

    protected boolean isBaseTile;
    protected int tileLevel;
    protected int tileRow;
    protected int tileColumn;
    protected boolean canceled;
    /**
     * New requests are saved to the cache unless this is turned off.
     */
    private boolean saveToCache = true;
    /**
     * Starts at -1 rather than 0. addDataSize adds onto whatever value is current, including this
     * initial one.
     */
    private long dataSize = -1;
    private Integer layerId;

    /**
     * Description of the layer this tile belongs to. This value is used for debug output.
     */
    protected String layerName;

    protected boolean processed;
    protected boolean downloaded;
    protected boolean display;
    protected boolean submitted;
    protected boolean failed;
    protected boolean pending;
    protected boolean callbackHandled;
    protected Date requestDate;
    public int numberOfRepeats;
    private double duration;
    /**
     * 0 lies below PRIORITY_MIN, so a request sits outside the named 1..3 levels until setPriority
     * is called.
     */
    private short priority = 0;
    private ExecutorService executor;
    protected ITileCacheRequestHandler handler;

    public static final short PRIORITY_MIN = 1;
    public static final short PRIORITY_MED = 2;
    public static final short PRIORITY_MAX = 3;

    /**
     * Default constructor
     */
    public TileCacheRequest() {
        // Leaves handler and executor null and the tile coordinates at 0. submitToTarget calls the
        // handler, so it needs one to be set.
        super();
        requestDate = new Date();
        numberOfRepeats = 0;
    }

    /**
     * Constructor to create the request
     * @param handler
     * @param executor
     * @param isBaseTile
     * @param level
     * @param col
     * @param row
     */
    public TileCacheRequest(ITileCacheRequestHandler handler, ExecutorService executor, boolean isBaseTile, int level, int col, int row) {
        // numberOfRepeats keeps its default of 0 and priority stays 0.
        this.isBaseTile = isBaseTile;
        tileLevel = level;
        tileColumn = col;
        tileRow = row;
        requestDate = new Date();
        this.handler = handler;
        this.executor = executor;
    }

    /**
     * Adds new debug event to the history
     * @param eventName Name of the new event
     */
    public void addDebugEvent(String eventName){
        // Events are only recorded when DEBUG is on. Otherwise history stays empty and toString
        // prints no history lines.
        if (GridConstants.DEBUG) {
            history.add(new CacheDebugEvent(eventName));
        }
    }

    /**
     * Sets the proccessed flag
     * @param value flag to set
     */
    public void setProcessed(boolean value){
        this.processed = value;
    }

    /**
     * Returns true if the tile has already been downloaded
     * @return True if the tile has already been downloaded
     */
    public boolean isDownloaded(){
        return this.downloaded;
    }

    /**
     * Sets the downloaded flag
     * @param value flag to set
     */
    public void setDownloaded(boolean value){
        this.downloaded = value;
        // Only setDownloaded, cancel and submitToTarget record events. Setting the other flags
        // leaves no history.
        addDebugEvent("Downloaded");
    }

    /**
     * Returns true if the tile has already been proccessed
     * @return True if the tile has already been proccessed
     */
    public boolean isProcessed(){
        return this.processed;
    }

    /**
     * Sets the cancel flag
     */
    public  void cancel(){
        this.canceled = true;
        addDebugEvent("Canceled");
    }

    /**
     * Returns true if the request was cancelled
     * @return True if the request was cancelled
     */
    public boolean isCanceled(){
        return this.canceled;
    }

    /**
     * Returns true if the requested tile needs to be displayed
     * @return True if the requested tile needs to be displayed
     */
    public boolean isDisplay(){
        return this.display;
    }

    /**
     * Sets the flag if the tile needs to be displayed
     * @param display flag that indicates whether the tile needs to be displayed
     */
    public  void setDisplay(boolean display){
        this.display = display;
    }

    /**
     * Gets date of the request
     * @return returns the date of the request
     */
    public Date getRequestDate() {
        return requestDate;
    }

    /**
     * Sets date of the request
     * @param requestDate Date to set
     */
    public void setRequestDate(Date requestDate) {
        this.requestDate = requestDate;
    }

    /**
     * Gets number of repeated tries to get the tile
     * @return the number of repeated tries to get the tile
     */
    public int getNumberOfRepeats() {
        return numberOfRepeats;
    }

    /**
     * Sets number of repeated tries to get the tile
     *
     * @param numberOfRepeats Number to set
     */
    public void setNumberOfRepeats(int numberOfRepeats) {
        this.numberOfRepeats = numberOfRepeats;
    }

    /**
     * Returns if request is downloading data from server
     * @return Returns if request is downloading data from server
     */
    public boolean isPending() {
        return this.pending;
    }

    /**
     * Sets pending state of the request
     * @param value flag to set
     */
    public void setIsPending(boolean value) {
        this.pending = value;
    }

    /**
     * Gets the layer name of the layer this tile belongs to
     * @return the layer name of the layer this tile belongs to
     */
    public String getLayerName() {
        return layerName;
    }

    /**
     * Sets the layer name of the layer this tile belongs to
     * @param layerName Layer name of the layer this tile belongs to
     */
    public void setLayerName(String layerName) {
        this.layerName = layerName;
    }

    /**
     * Gets if the tile will be saved to cache
     * @return True if the tile will be saved to cache
     */
    public boolean isSaveToCache() {
        return saveToCache;
    }

    /**
     * Sets if the tile should be saved to cache
     * @param value  flag to set
     */
    public void setSaveToCache(boolean value) {
        this.saveToCache = value;
    }


    /**
     * This is a field initializer, so it runs before every constructor body. Events can be added
     * from any constructor. The synchronized wrapper lets threads add events concurrently.
     */
    public List<CacheDebugEvent> history = Collections.synchronizedList(new ArrayList<CacheDebugEvent>());

    /**
     * Copy constructor
     */
    public TileCacheRequest(final TileCacheRequest source) {
        // Copies only the handler, executor and tile coordinates. Flags, priority, layer id and
        // name, data size, duration and history start fresh, and the request date is the time of
        // the copy.
        this(source.handler, source.executor, source.isBaseTile, source.tileLevel, source.tileColumn, source.tileRow);
    }

    /**
     * Conversion constructor
     * @param tile the TSTileCache object to convert from
     */
    public TileCacheRequest(final TSTileCache tile, ExecutorService executor) {
        // The handler is left null, so submitToTarget cannot be used on a request built this way.
        this(null, executor, tile.isBaseTile(), tile.getLevel(), tile.getCol(), tile.getRow());
    }

    /**
     * Is the tile a base tile?
     * @return the isBaseTile
     */
    public boolean isBaseTile() {
        return isBaseTile;
    }

    /**
     * Set whether the tile is a base tile
     * @param isBaseTile the isBaseTile to set
     */
    public void setBaseTile(boolean isBaseTile) {
        this.isBaseTile = isBaseTile;
    }

    /**
     * Gets the tile level
     * @return the tile level
     */
    public int getTileLevel() {
        return tileLevel;
    }

    /**
     * Sets the tile level
     * @param tileLevel the tile level to set
     */
    public void setTileLevel(int tileLevel) {
        this.tileLevel = tileLevel;
    }

    /**
     * Gets the tile row
     * @return the tile row
     */
    public int getTileRow() {
        return tileRow;
    }

    /**
     * Sets the tile row
     * @param tileRow the tile row to set
     */
    public void setTileRow(int tileRow) {
        this.tileRow = tileRow;
    }

    /**
     * Gets the tile column
     * @return the tile column
     */
    public int getTileColumn() {
        return tileColumn;
    }

    /**
     * Sets the tile column
     * @param tileColumn the column to set
     */
    public void setTileColumn(int tileColumn) {
        this.tileColumn = tileColumn;
    }

    /**
     * Gets the ID value of the layer
     * @return the ID value of the layer
     */
    public Integer getLayerId() {
        return layerId;
    }

    /**
     * Sets the ID value of the layer
     * @param layerId the ID value to set
     */
    public void setLayerId(Integer layerId) {
        this.layerId = layerId;
    }

    /**
     * Returns the duration of the request
     * @return
     */
    public double getDuration () {
        return this.duration;
    }

    /**
     * Sets the duration
     * @param value value to set
     */
    public void setDuration(double value) {
        this.duration = value;
    }

    /**
     * Returns the executor handling the request
     * @return
     */
    public ExecutorService getExecutor(){
        return executor;
    }

    /**
     * Adds to the total data size
     * @param value value to set
     */
    public void addDataSize(long value) {
        // Accumulates onto the current value rather than replacing it. Use setDataSize to start
        // from a known amount.
        this.dataSize += value;
    }

    /**
     * Sets the size of the data received
     * @param value value to set
     */
    public void setDataSize(long value) {
        this.dataSize = value;
    }

    /**
     * Returns the data size of the request
     */
    public long getDataSize() {
        return this.dataSize;
    }

    @Override
    public short getPriority() {
        return this.priority;
    }

    @Override
    public void setPriority(short value) {
        this.priority = value;
    }

    /**
     * True if the request was submitted to its target
     * @return True if the request was submitted to its target
     */
    public boolean isSubmitted() {
        return this.submitted;
    }

    /**
     * True if the request callback was handled
     * @return True if the request callback was handled
     */
    public boolean isCallbackHandled() {
        return callbackHandled;
    }

    /**
     * True if the request failed working fine
     * @return True if the request failed working fine
     */
    public boolean isFailed() {
        return failed;
    }

    /**
     * Sets the failed flag
     * @param value flag to set
     */
    public void setFailed(boolean value) {
        this.failed = value;
    }

    /**
     * Sets the callback Handled flag
     * @param value flag to set
     */
    public void setCallbackHandled(boolean value) {
        this.callbackHandled = value;
    }

    /**
     * Sends request to its target
     * @return Returns true if the request has not been rejected
     */
    public boolean submitToTarget(){
        try {
            // Only RejectedExecutionException is caught. Any other exception from the handler
            // propagates and leaves submitted as it was.
            this.handler.submitRequest(this);

            // Set only after submitRequest returns, so while the handler runs the request still
            // reports not submitted.
            this.submitted = true;
            addDebugEvent("Submitted");
        }
        catch (RejectedExecutionException ex) {
            Log.e(TAG, "The executor has rejected to submit a tile cache request");
            // Resetting here means a request that was submitted before reports false after a
            // rejected resubmission.
            this.submitted = false;
            addDebugEvent("Submit failed " + ex.getMessage());
        }
        return this.submitted;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("======== TILE REQUEST DEBUG ========\n");
        // Fixed text, not derived from isBaseTile or any other field.
        str.append("Type = 256\n");
        str.append(String.format("Layer = %s\n", this.layerName));
        // The layer id may be null. With %s it prints as "null".
        str.append(String.format("Layer ID = %s\n", this.getLayerId()));
        str.append(String.format("Level = %d\n", this.tileLevel));
        str.append(String.format("Row = %d\n", this.tileRow));
        str.append(String.format("Col = %d\n", this.tileColumn));
        str.append(String.format("Submitted = %s\n", this.submitted ? "Yes" : "No"));
        str.append(String.format("Canceled = %s\n", this.canceled ? "Yes" : "No"));
        str.append(String.format("Downloaded = %s\n", this.downloaded ? "Yes" : "No"));
        str.append(String.format("Processed = %s\n", this.processed ? "Yes" : "No"));
        str.append(String.format("Failed = %s\n", this.failed ? "Yes" : "No"));
        str.append(String.format("Display = %s\n", this.display ? "Yes" : "No"));
        str.append(String.format("Pending = %s\n", this.pending ? "Yes" : "No"));
        str.append(String.format("SaveToCache = %s\n", this.isSaveToCache() ? "Yes" : "No"));

        // requestDate must be non-null here. Passing null to setRequestDate makes toString throw.
        str.append(String.format("Request date = %s\n", this.requestDate.toString()));
        str.append(String.format("Number of repeats = %d\n", this.numberOfRepeats));

        synchronized (history) {
            for (CacheDebugEvent event : history){
                str.append(String.format("History %s => %s\n", event.date.toString(), event.name));
            }
        }

        return str.toString();
    }

}
