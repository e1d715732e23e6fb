/*
 * Holds one user content item as received from the server, stores it in the local UserContent
 * table and turns its geometry JSON into a TSMarkup of TSMarkupElements. Gson fills the serialized
 * fields, while status, user id and the row id (dbID) are local-only. Main markup and markup
 * export content go through convertToMarkupFromKnownSource, which deserializes TSContentGeometry,
 * projects graphics to web mercator, applies downloaded photos and icons, filters duplicates and
 * saves in one synchronous call. Plain markup goes through convertToMarkupFromUnknownSource, which
 * builds one ArcGIS feature layer per collection layer and finishes in layer callbacks, with a
 * timer that retries once and then reports failure. Both paths call save() before the markup is
 * saved, so the markup takes this row's id.
 */
package com.briritia.neotreksgrid.tsservice.cms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.MarkerSymbol;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.neotreksgrid.tsmarkups.ITSMarkup;
import com.briritia.neotreksgrid.tsmarkups.SymbolHelper;
import com.briritia.neotreksgrid.tsmarkups.TSIconHelper;
import com.briritia.neotreksgrid.tsmarkups.TSMarkJsonParser;
import com.briritia.neotreksgrid.tsmarkups.TSMarkup;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupDelegate;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElement;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupElementType;
import com.briritia.neotreksgrid.tsmarkups.TSMarkupsViewDelegate;
import com.briritia.neotreksgrid.tsmarkups.TSSketchPhoto;
import com.briritia.neotreksgrid.tsservice.cms.TSContentConstants.TSUserContentStatus;
import com.briritia.neotreksgrid.tsservice.cms.TSContentConstants.TSUserContentType;
import com.briritia.utils.Log;
import com.briritia.utils.collections.CollectionUtils;
import com.briritia.utils.strings.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;

/**
 * User content as received from the server, plus some local transient fields.
 */
public class TSUserContent {

    public final static String TAG = TSUserContent.class.getSimpleName();

    //canot be final beacuse it has to be deserialisable to the object!
    @SerializedName("UserContentID")
    private int userContentID;

    @SerializedName("Name")
    private String name;

    /**
     * Must be set before save(), which stores its epoch milliseconds without a null check; readers
     * rebuild it from the stored Date column.
     */
    @SerializedName("DateUpdated")
    private Date dateModified;

    /**
     * Raw JSON text. The known-source path parses it as TSContentGeometry, and the unknown-source
     * path expects an object with featureCollection.layers.
     */
    @SerializedName("Geometry")
    private String geometry;

    @SerializedName("Description")
    @Getter
    @Setter
    private String description;

    @SerializedName("ContentType")
    private TSContentConstants.TSUserContentType contentType;

    /**
     * Image URLs consumed in list order by photo elements during known-source conversion, one
     * attachment per photo element.
     */
    @SerializedName("Attachments")
    List<String> attachments = new ArrayList<String>();

    /**
     * May be null; save() then writes a SQL NULL, and the by-id and by-GUID readers map a NULL
     * column back to null.
     */
    @SerializedName("SynchronizationDate")
    @Getter
    @Setter
    private Date synchronizationDate;

    /**
     * Gson skips transient fields, so these values never come from the server. Status becomes
     * imported after a conversion or when a row is read by userContentFromCursor.
     */
    private transient TSContentConstants.TSUserContentStatus status;
    /**
     * -1 means unknown user for userId and not yet inserted for dbID; save() inserts only while
     * dbID is -1 and updates that row afterwards.
     */
    private transient int userId = -1;
    private transient int dbID = -1;
    private transient TSUserContentDelegate delegate;

    @Getter
    @Setter
    private boolean toDelete = false;

    /**
     * Defaults to true for server content; the database readers replace it with
     * ITSMarkup.isMarkupSelected for the row id.
     */
    @Getter
    @Setter
    private boolean selected = true;

    /**
     * Gson can use this no-argument constructor when it builds instances, leaving both ids at the
     * -1 "not stored" value.
     */
    public TSUserContent()
    {
        this.dbID = -1;
        this.userId = -1;
    }

    /**
     * dbID stays -1 here until save() inserts a row or a database reader assigns it.
     */
    public TSUserContent(int userID) {
        this.userId = userID;
    }

    public TSContentConstants.TSUserContentStatus getStatus() {
        return status;
    }

    public void setStatus(TSContentConstants.TSUserContentStatus status) {
        this.status = status;
    }

    public int getDbID() {
        return dbID;
    }

    public String getName() { return name; }

    public Date getDateModified() {
        return dateModified;
    }

    public void setDateModified(Date dateModified) {
        this.dateModified = dateModified;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setContentType(TSContentConstants.TSUserContentType value) {
        this.contentType = value;
    }

    /**
     * The GUID is kept as an int, so a non-numeric value throws NumberFormatException. Leading
     * zeros are lost on the way back through getGuid: "007" is stored as 7 and read back as "7".
     */
    public void setGuid(String value) {
        this.userContentID = Integer.parseInt(value);
    }


    public String getGeometry() {
        return geometry;
    }


    public void setGeometry(String geometry) {
        this.geometry = geometry;
    }

    public int getUserContentID() {
        return userContentID;
    }


    public void setDbID(int dbID) {
        this.dbID = dbID;
    }


    /**
     * A null markup marks failure, with the reason in errorMessage; the merge overload can also
     * pass a null markup with a null message when nothing was converted.
     */
    public interface OnMarkupOperationListener {
        void onFinished(TSMarkup markup, String errorMessage);
    }

    /**
     * Method that will convert provided contents and notify the listener with the result
     * @param existingMarkup existing markup to merge into
     * @param markupsViewDelegate
     * @param markupDelegate markup delegate
     * @param cacheTempPath
     * @param markupOperationListener
     * @param context
     */
    public void convertToMarkupAndMerge(final TSMarkup existingMarkup, TSMarkupsViewDelegate markupsViewDelegate, TSMarkupDelegate markupDelegate, String cacheTempPath, final Integer emptyMarkResourceid, final OnMarkupOperationListener markupOperationListener, Context context) {

        // Runs the synchronous overload, so the listener is called on the caller's thread before
        // this method returns.
        TSMarkup convertedMergedMarkup = this.convertToMarkupAndMerge(
                existingMarkup,
                markupsViewDelegate,
                markupDelegate,
                cacheTempPath,
                emptyMarkResourceid,
                context
        );

        if(markupOperationListener != null) {
            markupOperationListener.onFinished(convertedMergedMarkup, null);
        }

    }

    /**
     * Method that will convert provide contents and save it to markup
     * @param existingMarkup existing markup to merge into
     * @param markupsViewDelegate
     * @param markupDelegate markup delegate
     * @param cacheTempPath
     * @param context
     */
    public TSMarkup convertToMarkupAndMerge(final TSMarkup existingMarkup, TSMarkupsViewDelegate markupsViewDelegate, TSMarkupDelegate markupDelegate, String cacheTempPath, final Integer emptyMarkResourceid, Context context) {

        TSMarkup convertedMergedMarkup = null;

        // Merging happens only into an existing markup and only for main markup or markup export
        // content; every other case returns null without saving anything.
        if (existingMarkup != null &&
                (this.contentType == TSUserContentType.TSUserContentMainMarkup ||
                this.contentType == TSUserContentType.TSUserContentMarkupExport) ) {

            // Captured before conversion because the conversion reassigns the markup's content id
            // to this object's dbID.
            int originalContentId = existingMarkup.getContentId();

            convertedMergedMarkup = this.convertToMarkupFromKnownSource(
                    existingMarkup,
                    markupsViewDelegate,
                    markupDelegate,
                    cacheTempPath,
                    emptyMarkResourceid,
                    context);

            // Only the UserContent row of the original id is deleted, and only when the converted
            // markup ends up pointing at a different content id; Markups rows are untouched.
            if(convertedMergedMarkup != null && originalContentId > 0
                    && convertedMergedMarkup.getContentId() != originalContentId) {
                // Delete user content row only, please, markup is merged into another.
                DatabaseHelper.getMainDatabaseHelper().delete(
                        "UserContent",
                        "Id = ?",
                        new String[]{Integer.toString(originalContentId)});
            }

        }

        return convertedMergedMarkup;

    }

    public void convertToMarkupAndReplace(TSMarkup markup, TSMarkupsViewDelegate markupsViewDelegate, TSMarkupDelegate markupDelegate, String cacheTempPath, final Integer emptyMarkResourceid, final OnMarkupOperationListener markupOperationListener, Context context) {

        // Adopting the markup's content id makes the later save() update that row instead of
        // inserting a new one.
        if (markup != null && markup.getContentId() > 0) {
            this.dbID = markup.getContentId();
        }

        // The stored row decides whether the markup is replaced: the same GUID clears its elements
        // for a reload, and anything else drops it so a fresh markup is built. dbID set above is
        // kept even when the markup is dropped, so the later save still targets that row.
        TSUserContent storedContent = markup != null ? this.getContentFromDB(markup.getContentId(), markup.getUserID()) : null;
        if (storedContent != null && storedContent.getGuid().equalsIgnoreCase(this.getGuid())) {
            markup.deleteAllElements(markupsViewDelegate);
        } else {
            markup = null;
        }

        // Known-source types finish before the listener is called here. TSUserContentMarkup
        // reports later from layer callbacks or the watchdog timer. Any other type is rejected at
        // once through the listener.
        if (this.contentType == TSUserContentType.TSUserContentMainMarkup ||
                this.contentType == TSUserContentType.TSUserContentMarkupExport) {

            final TSMarkup mergedMarkup = this.convertToMarkupFromKnownSource(markup, markupsViewDelegate, markupDelegate, cacheTempPath, emptyMarkResourceid, context);
            if (markupOperationListener != null) {
                markupOperationListener.onFinished(mergedMarkup, null);
            }

        }
        else if (this.contentType == TSUserContentType.TSUserContentMarkup) {
            this.convertToMarkupFromUnknownSource(markup, markupsViewDelegate, markupDelegate, markupOperationListener, cacheTempPath, context);
        }
        else {
            if(markupOperationListener != null) {
                markupOperationListener.onFinished(null, "Type of content not supported.");
            }
        }


    }


    /**
     * Same type dispatch as replace, but always with no existing markup, so a new TSMarkup is
     * created and save() inserts when dbID is still -1.
     */
    public void convertToNewMarkup(TSMarkupsViewDelegate markupsViewDelegate, TSMarkupDelegate markupDelegate, String cacheTempPath, final Integer emptyMarkResourceid, final OnMarkupOperationListener markupOperationListener, Context context) {

        if (this.contentType == TSUserContentType.TSUserContentMainMarkup ||
                this.contentType == TSUserContentType.TSUserContentMarkupExport) {

            final TSMarkup mergedMarkup = this.convertToMarkupFromKnownSource(null, markupsViewDelegate, markupDelegate, cacheTempPath, emptyMarkResourceid, context);
            if (markupOperationListener != null) {
                markupOperationListener.onFinished(mergedMarkup, null);
            }

        }
        else if (this.contentType == TSUserContentType.TSUserContentMarkup) {
            this.convertToMarkupFromUnknownSource(null, markupsViewDelegate, markupDelegate, markupOperationListener, cacheTempPath, context);
        }
        else {
            if(markupOperationListener != null) {
                markupOperationListener.onFinished(null, "Type of content not supported.");
            }
        }

    }

    /**
     * Method that performs a conversion from geometry to markup
     */
    public void convertToMarkupFromUnknownSource(final TSMarkup theMarkup, final TSMarkupsViewDelegate markupsViewDelegate, final TSMarkupDelegate markupDelegate, final OnMarkupOperationListener onMarkupSaveListener, final String cacheTempPath, final Context context) {

        // Reuses the given markup or starts one named after this content for this user.
        final TSMarkup markup = theMarkup == null ? new TSMarkup(this.name, true, this.userId, context) : theMarkup;

        //parse
        JsonParser jsonParser = new JsonParser();
        // Malformed JSON or a missing featureCollection or layers member throws from here instead
        // of reaching the listener.
        JsonElement jelement = jsonParser.parse(this.geometry);
        JsonObject jobject = jelement.getAsJsonObject();
        JsonObject featureCollectionObject = jobject.getAsJsonObject("featureCollection");
        final JsonArray layers = featureCollectionObject.getAsJsonArray("layers");
        final int count = layers.size();
        // One placeholder per layer. Each initialized layer removes one entry, and an empty list
        // means every layer is done. The list is also the lock shared by the layer callbacks and
        // the timer tasks. Example: 3 layers start as three entries; after two layers initialize
        // one entry is left, and the third layer empties it and triggers the save. With zero
        // layers the list starts empty, no callback fires, the watchdog sees it empty and stops,
        // and the listener is never called.
        final List<Boolean> counter = new ArrayList<Boolean>();
        for (int i = 0; i < count; i++) {
            counter.add(true);
        }

        // Elements added during the current attempt. After the save they go to the view delegate,
        // and a retry clears them.
        final List<TSMarkupElement> newElements = new ArrayList<TSMarkupElement>();

        // Watchdog: after 10 s it checks the counter; if it is not empty it resets state and
        // converts again, then arms a second 10 s task that reports failure. Example timeline:
        // start at t=0, retry at t=10 s, failure reported at t=20 s unless all layers finished
        // first.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Log.d("convertToMarkup", "internal timer finish");
                synchronized (counter) {
                    if (counter.isEmpty()) {
                        //completed successfull
                        timer.cancel();
                        return;
                    }

                    // Refilled to one entry per layer, so the retried attempt needs every layer to
                    // initialize again.
                    counter.clear();
                    for (int i = 0; i < count; i++) {
                        counter.add(true);
                    }
                }
                // Clears every element the markup holds, not only those added by the first
                // attempt.
                markup.getElements().clear();
                synchronized (newElements) {
                    newElements.clear();
                }
                Log.w("convertToMarkup", "restart");
                try {
                    convertMarkupInternal(onMarkupSaveListener, markup, layers, count, counter, newElements, markupDelegate, markupsViewDelegate, cacheTempPath, context);
                } catch (OutOfMemoryError e) {
                    timer.cancel();
                    onMarkupSaveListener.onFinished(null, "Failed to import " + markup.getName() + ", out of memory");
                    return;
                }

                // The first task has returned, so this second task is the last check; cancelling
                // the timer inside it ends the timer thread.
                timer.schedule(new TimerTask() {
                    @java.lang.Override
                    public void run() {
                        timer.cancel();
                        Log.e("convertToMarkup", "2nd process failed");
                        synchronized (counter) {
                            // The layer callback may have emptied the counter just before this
                            // task ran, in which case no failure is reported.
                            if (counter.isEmpty()) {
                                //completed successfull, 2 timers can conflict
                                return;
                            }
                        }

                        if (onMarkupSaveListener != null)
                            onMarkupSaveListener.onFinished(null, "Failed to import " + markup.getName());
                    }
                }, 10000);
            }
        };

        // Armed before the first attempt so the watchdog runs even if a layer never reports a
        // status.
        timer.schedule(task, 10000);

        try {
            // The first attempt runs on the caller's thread and only starts the layers; the result
            // arrives through the listener.
            convertMarkupInternal(onMarkupSaveListener, markup, layers, count, counter, newElements, markupDelegate, markupsViewDelegate, cacheTempPath, context);
        } catch (OutOfMemoryError e) {
            onMarkupSaveListener.onFinished(null, "Failed to import " + markup.getName() + ", out of memory");
            return;
        }

        Log.d("convertToMarkup", "end");
    }


    /**
     * For each layer, the featureSet JSON is re-serialized with Gson and parsed by Jackson into an
     * ArcGIS FeatureSet, and a snapshot feature layer is built from it and the layer definition.
     * The status listener turns the graphics into markup elements once the layer initializes. An
     * exception in one layer is logged and the loop continues, but that layer never removes its
     * counter entry, so the watchdog then retries and later reports failure.
     */
    private void convertMarkupInternal(final OnMarkupOperationListener onMarkupSaveListener, final TSMarkup markup, final JsonArray layers, final int count, final List<Boolean> counter, final List<TSMarkupElement> newElements, final TSMarkupDelegate markupDelegate, final TSMarkupsViewDelegate markupViewDelegate, final String cacheTempPath, final Context context) {
        for (int index = 0; index < count; index++) {
            Log.d("convertToMarkup", "process layer index " + index);
            JsonElement layer = layers.get(index);

            JsonElement featureSet = layer.getAsJsonObject().get("featureSet");
            try {

                Gson gson = new Gson();
                String featureSetTxt = gson.toJson(featureSet);
                JsonFactory factory = new JsonFactory();
                final FeatureSet featureCollection = FeatureSet.fromJson(factory.createJsonParser(featureSetTxt));
                //create feature layer
                String layerDefinition = layer.getAsJsonObject().getAsJsonObject("layerDefinition").toString();
                ArcGISFeatureLayer.Options options = new ArcGISFeatureLayer.Options();
                // Snapshot mode makes the layer take its features from the supplied FeatureSet.
                options.mode = ArcGISFeatureLayer.MODE.SNAPSHOT;
                final TempArcGISFeatureLayer fl = new TempArcGISFeatureLayer(layerDefinition, null, featureCollection, options, false);

                // Copied into a final local so the anonymous listener can log which layer it
                // belongs to.
                final int layerIndex = index;
                Log.d("convertToMarkup", "feature layer created index " + layerIndex);
                fl.setOnStatusChangedListener(new OnStatusChangedListener() {
                    private static final long serialVersionUID = 1L;

                    public void onStatusChanged(Object source, STATUS status) {
                        // Failure is reported immediately but the counter is left untouched, so
                        // the watchdog can still retry and report again later.
                        if (status == STATUS.INITIALIZATION_FAILED || status == STATUS.LAYER_LOADING_FAILED) {
                            Log.e("convertToMarkup", "layer INITIALIZATION_FAILED index " + layerIndex);
                            onMarkupSaveListener.onFinished(null, "Failed to import " + markup.getName());
                            return;
                        }

                        // Intermediate statuses are ignored; only INITIALIZED converts graphics.
                        if (status != STATUS.INITIALIZED) {
                            return;
                        }

                        ArcGISFeatureLayer layer = (ArcGISFeatureLayer) source;
                        Log.d("convertToMarkup", "layer INITIALIZED index " + layerIndex);

                        // A null id array is treated as no graphics, so an empty layer still
                        // counts as finished below.
                        int[] gids = layer.getGraphicIDs();
                        if (gids == null) {
                            gids = new int[0];
                        }

                        Log.d("convertToMarkup", "graphic count: " + gids.length + " index " + layerIndex);
                        for (int graphicID : gids) {
                            Graphic g = layer.getGraphic(graphicID);

                            String name = (String) g.getAttributeValue("name");
                            // Graphics of unknown type are skipped but do not stop the layer from
                            // counting as finished.
                            TSMarkupElementType type = TSMarkupElement.elementTypeFromGraphic(g);
                            if (type == TSMarkupElementType.TSMarkupUnknown) {
                                Log.e("convertToMarkup", "unknow type " + type);
                                continue;
                            }

                            String imagePath = null;

                            // A photo keeps its type only if its description holds an img tag, in
                            // which case the image is downloaded. Without one, a picture marker
                            // symbol turns it into a symbol element, and any other symbol leaves a
                            // photo with no image path.
                            if (type == TSMarkupElementType.TSMarkupPhoto) {
                                g.getSymbol();
                                String description = (String) g.getAttributeValue("description");
                                if (description != null) {    //ref to image
                                    // Only the first quoted src value is used, e.g. <img
                                    // src="photos/a.jpg"> yields photos/a.jpg.
                                    Pattern p = Pattern.compile("<img src=['\"]([^'\"]+)['\"]");
                                    Matcher m = p.matcher(description);
                                    if (m.find()) {
                                        String address = m.group(1);
                                        // The download blocks the callback thread; a failed
                                        // download gives a null path and the element is still
                                        // added.
                                        imagePath = LazyLoad(address, cacheTempPath);
                                    } else {
                                        if (g.getSymbol() instanceof PictureMarkerSymbol) {
                                            type = TSMarkupElementType.TSMarkupSymbol;
                                        }
                                    }
                                } else {
                                    if (g.getSymbol() instanceof PictureMarkerSymbol) {
                                        type = TSMarkupElementType.TSMarkupSymbol;
                                    }
                                }
                            }

                            // Keeps the feature set's own spatial reference; unlike the
                            // known-source path, nothing is projected here.
                            TSMarkupElement elem = new TSMarkupElement(
                                    name, g, true, type, imagePath, null, featureCollection.getSpatialReference(), context);
                            markup.addMarkupElement(elem);

                            // Guarded because the watchdog clears this list from the timer thread.
                            synchronized (newElements) {
                                newElements.add(elem);
                            }
                            Log.d("convertToMarkup", "add to markup index " + layerIndex);
                        }

                        // One entry is removed per finished layer under the lock. The emptiness
                        // check is made under the same lock.
                        boolean allLayersDone;
                        synchronized (counter) {
                            Log.d("convertToMarkup", "counter remove one index " + layerIndex);
                            // All entries are identical, so removing the first one only lowers the
                            // count.
                            counter.remove(0);
                            allLayersDone = counter.isEmpty();
                        }
                        // Only the callback that empties the counter saves, so the markup is saved
                        // once per attempt.
                        if (allLayersDone) {
                            Log.d("convertToMarkup", "save markup index " + layerIndex);
                            //all layers added - save now
                            TSUserContent.this.status = TSUserContentStatus.TSUSerContentStatusImported;

                            // Saving first gives this content a row id (inserted when dbID is -1)
                            // before the markup is tied to it.
                            save();

                            markup.setContentId(dbID);
                            markup.setMarkupDelegate(markupDelegate);
                            markup.setMarkupElementDelegate(markupDelegate);
                            markup.save(true, dateModified);

                            if (markupViewDelegate != null) {
                                // The view receives only the elements created by this import.
                                markupViewDelegate.addMarkupElements(newElements);
                            }

                            if (onMarkupSaveListener != null) {
                                onMarkupSaveListener.onFinished(markup, null);
                            }
                            Log.d("convertToMarkup", "save end markup index " + layerIndex);
                        }
                    }
                });

                //will init feature layer from snapshot
                fl.initLayer();
                Log.d("convertToMarkup", "end feature layer index " + index);

            } catch (JsonParseException e) {
                Log.e("convertToMarkup", "JsonParseException index " + index + " " + e.toString());
            } catch (IOException e) {
                Log.e("convertToMarkup", "IOException index "+ index + " "+e.toString());
            } catch(Exception e) {
                Log.e("convertToMarkup", "Exception index "+ index + " "+e.toString());
            }

            Log.d("convertToMarkup", "end process index " + index);
        }//end for
    }

    /**
     * Downloads the image and writes it as PNG into cacheTempPath, named after the last path
     * segment of the URL. For example, an URL ending in photos/a.jpg becomes a.jpg in the cache
     * folder, holding PNG data. URLs with the same last segment share one cache file, and later
     * downloads overwrite earlier ones. Returns null only when the download fails; after a
     * successful download the path is returned even if writing the file threw.
     */
    private String LazyLoad(String url, String cacheTempPath)
    {
       File imageLocalFile = new File(url);
       String result = null;

       Bitmap image = LazyLoad(url);

       if(image == null) {
           Log.e("LazyLoad", "image is not loaded");
       }
       else {

           File imageCacheFile = new File(cacheTempPath, imageLocalFile.getName());
           OutputStream fOut = null;
           try {
               fOut = new FileOutputStream(imageCacheFile);
               image.compress(Bitmap.CompressFormat.PNG, 100, fOut);
               fOut.flush();

           } catch (FileNotFoundException e) {
               Log.e("UserContent", e.toString());
           } catch (IOException e) {
               Log.e("UserContent", e.toString());
           } finally {
               if (fOut != null)
                   try {
                       fOut.close();
                   } catch (IOException e) {
                   }

               // The bitmap is only used for this write, so its pixel memory is released right
               // away.
               if(image != null)
                   image.recycle();
           }

           result = imageCacheFile.getAbsolutePath();
       }

       return result;
    }

    /**
     * Method that performs a conversion from geometry to markup
     */
    public TSMarkup convertToMarkupFromKnownSource(TSMarkup theMarkup, TSMarkupsViewDelegate markupsViewDelegate, final TSMarkupDelegate markupDelegate, String cacheTempPath, final Integer emptyMarkResourceId, final Context context) {

        boolean filterDuplicateElements = false;

        if ( theMarkup != null && ( theMarkup.getContentId() == 0 || theMarkup.getElements().size() > 100 ) ) {
            // Prevent inserting duplicate markup elements.
            // Only a new markup or an existing markup with > 100 elements
            // can possibly contain duplicate elements.
            filterDuplicateElements = true;
        }

        // A new markup starts empty, so the duplicate filter below only runs for an existing
        // markup.
        final TSMarkup currentMarkup = theMarkup == null ? new TSMarkup(this.name, true, this.userId, context) : theMarkup;

        if (filterDuplicateElements && CollectionUtils.isNotEmpty(currentMarkup.getElements())) {
            // Filter out loaded duplicate markup elements (if any)
            this.filterOutDuplicates(currentMarkup);
        }

        // Graphics not already in a web mercator reference, including those with none, are treated
        // as WGS84 and projected into web mercator.
        SpatialReference wgs84 = SpatialReference.create(SpatialReference.WKID_WGS84);
        SpatialReference mapWM = SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE_10);

        final Gson gson = TSMarkJsonParser.getGson(mapWM);
        // A null result or missing element list skips the loop, and an empty markup is still saved
        // below.
        final TSContentGeometry geometry = gson.fromJson(this.geometry, TSContentGeometry.class);

        // Photo elements take attachments in order, and photos beyond the list keep no image.
        // Example: 3 photo elements and 2 attachments leave the third photo without an image path.
        int attachmentIndex = 0;

        final List<TSMarkupElement> newElements = new ArrayList<TSMarkupElement>();

        if (geometry != null && geometry.elements != null) {
            // The flag can only be switched on here, never off.
            if (geometry.elements.size() > 100) {
                // Large imported content can also contain duplicate elements
                filterDuplicateElements = true;
            }

            for (TSGraphic theGraphic :  geometry.elements) {

                Graphic graphic;
                if(theGraphic.getSpatialReference() != null && theGraphic.getSpatialReference().isAnyWebMercator()) {
                    graphic = theGraphic;
                }
                else {
                    graphic = theGraphic.projectTo(wgs84, mapWM);
                }

                String imagePath = null;
                Integer iconID = null;

                // Photo symbols come from TSSketchPhoto rather than from the content, and the
                // downloaded file path goes onto the element.
                if(theGraphic.getTSElementType() == TSMarkupElementType.TSMarkupPhoto.getId() && attachmentIndex < this.attachments.size()) {
                    String imageAddress = this.attachments.get(attachmentIndex++);
                    imagePath = this.LazyLoad(imageAddress, cacheTempPath);

                    //photo markup symbol is not strictly defined
                    graphic = new TSGraphic(graphic.getGeometry(), TSSketchPhoto.createSymbol(context), graphic.getAttributes(), theGraphic);
                }
                else if (theGraphic.getTSElementType() == TSMarkupElementType.TSMarkupSymbol.getId() && theGraphic.getTSElementIconID() != null) {
                    // If no icon file is found the content's own symbol is used, and if that is
                    // not a MarkerSymbol the cast throws and is caught below. In that case the
                    // graphic stays as projected, while iconID has already been set.
                    try {
                        iconID = theGraphic.getTSElementIconID();
                        String markPath = TSIconHelper.markPath(theGraphic.getTSElementIconID(), context);
                        BitmapDrawable icon = SymbolHelper.getInstance().getIcon(markPath, context);

                        MarkerSymbol pic = null;

                        if (icon == null) pic = (MarkerSymbol) theGraphic.getSymbol(); // symbol from the content
                        else {
                            pic = new PictureMarkerSymbol(context, icon);
                            // Shifted by half the icon height relative to the point.
                            pic.setOffsetY(pic.getHeight() / 2);
                        }

                        graphic = new TSGraphic(graphic.getGeometry(), pic, graphic.getAttributes(), theGraphic);
                    }
                    catch(Exception e) {
                       Log.e(TAG, "Error loading icon image.", e);
                    }
                }

                // Drops graphics with no, empty or invalid geometry, and picture markers without a
                // drawable, without logging.
                if (isValidGraphics(graphic)) {

                    TSMarkupElement element = new TSMarkupElement(
                            theGraphic.getTSElementName(),
                            graphic,
                            theGraphic.isTSElementSelected(),
                            TSMarkupElementType.fromValue(theGraphic.getTSElementType()),
                            imagePath,
                            iconID,
                            mapWM,
                            context
                    );

                    // Duplicates are checked only against elements from this import, not against
                    // those already in the markup.
                    synchronized (newElements) {
                        if(filterDuplicateElements && isDuplicateMarkup(element, newElements)) {
                            Log.w(TAG, "Filtering out duplicated markup element: %s", element.toString());
                            continue;
                        }

                        newElements.add(element);
                    }

                    currentMarkup.addMarkupElement(element);
                }
            }
        }

        // An existing markup's row id wins over this object's dbID, so save() updates that row.
        if (currentMarkup.getContentId() > 0) {
            this.dbID = currentMarkup.getContentId();
        }

        this.save();

        currentMarkup.setContentId(this.dbID);
        currentMarkup.setMarkupDelegate(markupDelegate);
        currentMarkup.setMarkupElementDelegate(markupDelegate);
        // The markup is saved after this content's row, with this content's dateModified.
        currentMarkup.save(true, this.dateModified);

        if (markupsViewDelegate != null) {
            markupsViewDelegate.addMarkupElements(newElements);

        }

        // Set after saving; status is transient and not written by save().
        this.status = TSUserContentStatus.TSUSerContentStatusImported;

        return currentMarkup;
    }

    /**
     * Removes duplicates from a TSMarkup object.
     * First duplicate elements from the end of the list are kept
     * @param markup
     */
    private void filterOutDuplicates(TSMarkup markup) {

        final List<TSMarkupElement> elements = markup.getElements();
        final List<TSMarkupElement> noDuplicateList = new ArrayList<>();

        for (ListIterator<TSMarkupElement> iter = elements.listIterator(elements.size()); iter.hasPrevious();) {
            TSMarkupElement markupElement = iter.previous();
            if(isDuplicateMarkup(markupElement, noDuplicateList)) {
                Log.w(TAG, "Filtering out duplicated markup element: %s", markupElement);
                continue;
            }
            noDuplicateList.add(markupElement);
        }

        markup.setElements(noDuplicateList);

    }

    /**
     * An element with a null name or geometry, or an empty list, is never a duplicate. Geometry
     * equality uses Geometry.equals, and the scan is linear, so filtering n elements costs up to n
     * squared comparisons.
     */
    private boolean isDuplicateMarkup(TSMarkupElement theElement, List<TSMarkupElement> elements) {
        // Two elements are considered duplicated if these conditions hold:
        //  1. They both have the same type
        //  2. They both have the same names
        //  3. They both have the same geometry
        if(
                theElement != null
                        && theElement.getName() != null
                        && theElement.getGeometry() != null
                        && !CollectionUtils.isEmpty(elements)
         ) {

            for (TSMarkupElement element :  elements) {
                if(theElement.getType() == element.getType()
                        && theElement.getName().equals(element.getName())
                        && theElement.getGeometry().equals(element.getGeometry()))
                {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isValidGraphics(Graphic graphic) {
        return (
                graphic != null
                        && graphic.getGeometry() != null
                        && !graphic.getGeometry().isEmpty()
                        && graphic.getGeometry().isValid()
                        && !(
                                graphic.getSymbol() instanceof PictureMarkerSymbol
                                && ((PictureMarkerSymbol) graphic.getSymbol()).getDrawable() == null
                            )
                        );
    }

    /**
     * Writes GUID, type id, name, description, modified date and last synchronization. Status,
     * user id and selection are not stored. contentType and dateModified must be non-null, since
     * both are dereferenced here.
     */
    public void save() {
        boolean isNew = false;
        if (this.dbID == -1) {
            isNew = true;
        }

        ContentValues values = new ContentValues();
        values.put("Guid", this.getGuid());
        values.put("Type", this.getContentType().GetId());
        values.put("Name", this.name);
        values.put("Description", this.description);
        values.put("Date", this.dateModified.getTime());

        if(synchronizationDate != null) {
            values.put("LastSynchronization", this.synchronizationDate.getTime());
        } else {
            values.putNull("LastSynchronization");
        }

        if (isNew) {
            // The id returned by the insert becomes dbID, and later saves on this object update
            // that row.
            this.dbID = (int) DatabaseHelper.getMainDatabaseHelper().insert(
                    "UserContent",
                    null,
                    values
            );

        } else {
            DatabaseHelper.getMainDatabaseHelper().update(
                    "UserContent",
                    values,
                    "Id = ?",
                    new String[]{Integer.toString(this.dbID)}
            );
        }
    }

    public static boolean contentExist(String contentGUID)
    {
         // True when at least one row has this GUID; only row presence matters, not the selected
         // columns.
         return DatabaseHelper.getMainDatabaseHelper().getCursor(
                 "select Guid, Type, Name, Description, Date from UserContent where Guid = ?",
                 new String[]{contentGUID},
                 new DatabaseHelper.CursorFill<Boolean>() {
                        @Override
                        public Boolean FillByCursor(Cursor cur) {
                            return cur.moveToFirst();

                        }
                    }
         );
    }
    /**
     * Returns the status's name; a null status throws.
     */
    private static String statusDescription(TSUserContentStatus status)
    {
        return status.getName();
    }


    /**
     * Looks the row up by id only; userId is just copied onto the result. Returns null when no row
     * matches, and a NULL LastSynchronization becomes a null date.
     */
    public static TSUserContent getContentFromDB(final int contentId, final int userId) {
         return DatabaseHelper.getMainDatabaseHelper().getCursor(
                 "select Guid, Type, Name, Description, Date, LastSynchronization " +
                 "from UserContent" +
                 " where Id = ?",
                 new String[]{Integer.toString(contentId)},
                 new DatabaseHelper.CursorFill<TSUserContent>() {
                        @Override
                        public TSUserContent FillByCursor(Cursor cur) {
                            if(cur.moveToFirst()) {
                                TSUserContent retval = new TSUserContent(userId);
                                retval.dbID = contentId;
                                retval.setGuid(cur.getString(0));
                                retval.contentType = TSUserContentType.fromInt(cur.getInt(1));
                                retval.name = cur.getString(2);
                                retval.description = cur.getString(3);
                                retval.dateModified = new Date(cur.getLong(4));
                                retval.synchronizationDate = !cur.isNull(5) ? new Date(cur.getLong(5)) : null;
                                retval.selected = ITSMarkup.isMarkupSelected(retval.dbID);
                                return retval;
                            }
                            else return null;

                        }
                    }
         );
    }

    /**
     * Same mapping as the by-id reader, with Id read from the first column; if several rows share
     * the GUID, only the first one returned is used.
     */
    public static TSUserContent getContentFromDBForGUID(String contentGUID, final int userId) {
         return DatabaseHelper.getMainDatabaseHelper().getCursor(
                 "select Id, Guid, Type, Name, Description, Date, LastSynchronization " +
                 "from UserContent " +
                 "where Guid = ?",
                 new String[]{contentGUID},
                 new DatabaseHelper.CursorFill<TSUserContent>() {
                        @Override
                        public TSUserContent FillByCursor(Cursor cur) {
                            if(cur.moveToFirst()) {
                                TSUserContent retval = new TSUserContent(userId);
                                retval.dbID = cur.getInt(0);
                                retval.setGuid(cur.getString(1));
                                retval.contentType = TSUserContentType.fromInt(cur.getInt(2));
                                retval.name = cur.getString(3);
                                retval.description = cur.getString(4);
                                retval.dateModified = new Date(cur.getLong(5));
                                retval.synchronizationDate = !cur.isNull(6) ? new Date(cur.getLong(6)) : null;
                                retval.selected = ITSMarkup.isMarkupSelected(retval.dbID);
                                return retval;
                            }
                            else
                                return null;
                        }
                    }
         );
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Returns the int as text, so content whose id was never set reports "0".
     */
    public String getGuid() {
        return Integer.toString(this.userContentID);
    }

    public TSContentConstants.TSUserContentType getContentType() {
        return contentType;
    }

    public static void getContentsFromDBAsync(TSContentsLoadDelegate tsContentsLoadDelegate, int currentUserId) {
        getContentsFromDB(tsContentsLoadDelegate, currentUserId, true);
    }

    /**
     * Returns the contents joined to this user's markups; a content with several matching Markups
     * rows appears once per row.
     */
    public static List<TSUserContent> getContentsFromDB(final int currentUserId) {
        return DatabaseHelper.getMainDatabaseHelper().getCursor(
                "select c.Id, c.Guid, c.Type, c.Name, c.Description, c.Date " +
                "from UserContent c " +
                "join Markups m " +
                        "on c.Id = m.ContentId" +
                " where m.UserId= ?",
                new String[]{Integer.toString(currentUserId)},
                new DatabaseHelper.CursorFill<List<TSUserContent>>() {
                    @Override
                    public List<TSUserContent> FillByCursor(Cursor cur) {
                        List<TSUserContent> retVal = new ArrayList<TSUserContent>();
                        if (cur.moveToFirst()) {
                            do {
                                TSUserContent userContent = userContentFromCursor(currentUserId, cur);
                                retVal.add(userContent);
                            } while (cur.moveToNext());
                        }
                        return retVal;
                    }
                }
        );
    }

    public static List<TSUserContent> getContentsFromDB(final int currentUserId, List<Integer> contentIDs) {
        // Unlike the other list readers, this query is not filtered by user; currentUserId is only
        // copied onto each result.
        String contentIdsSql = StringUtils.joinWith(",",  contentIDs);
        // ids are integers, so they are put into the in-list directly
        String sqlQuery = "select c.Id, c.Guid, c.Type, c.Name, c.Description, c.Date " +
                "from UserContent c where c.Id in(" + contentIdsSql + ")";
        return DatabaseHelper.getMainDatabaseHelper().getCursor(
                sqlQuery,
                new String[0],
                new DatabaseHelper.CursorFill<List<TSUserContent>>() {
                    @Override
                    public List<TSUserContent> FillByCursor(Cursor cur) {
                        List<TSUserContent> retVal = new ArrayList<TSUserContent>();
                        if (cur.moveToFirst()) {
                            do {
                                TSUserContent userContent = userContentFromCursor(currentUserId, cur);
                                retVal.add(userContent);
                            } while (cur.moveToNext());
                        }
                        return retVal;
                    }
                }
        );
    }

    /**
     * The delegate receives the list on whatever thread ran the query: a new background thread
     * when async is true, otherwise the caller's.
     */
    public static void getContentsFromDB(final TSContentsLoadDelegate tsContentsLoadDelegate, final int currentUserId, boolean async) {
        Runnable r = new Runnable() {
            public void run() {
                final List<TSUserContent> userContents = DatabaseHelper.getMainDatabaseHelper().getCursor(
                        "select c.Id, c.Guid, c.Type, c.Name, c.Description, c.Date " +
                        "from UserContent c " +
                        "join Markups m on c.Id = m.ContentId" +
                        " where m.UserId=?",
                        new String[]{Integer.toString(currentUserId)},
                        new DatabaseHelper.CursorFill<List<TSUserContent>>() {
                            @Override
                            public List<TSUserContent> FillByCursor(Cursor cur) {
                                List<TSUserContent> retVal = new ArrayList<TSUserContent>();
                                if (cur.moveToFirst()) {
                                    do {
                                        TSUserContent userContent = userContentFromCursor(currentUserId, cur);
                                        retVal.add(userContent);
                                    } while (cur.moveToNext());
                                }
                                return retVal;
                            }
                        }
                    );

                tsContentsLoadDelegate.ContentsLoaded(userContents);
            }
        };

        if (async) {
            Thread t = new Thread(r);
            t.start();
        } else {
            r.run();
        }
    }

    /**
     * Expects the column order Id, Guid, Type, Name, Description, Date. LastSynchronization is not
     * read, so synchronizationDate stays null, and rows read this way are marked imported.
     */
    public static TSUserContent userContentFromCursor(int currentUserId, Cursor cur) {
        TSUserContent userContent = new TSUserContent(currentUserId);

        userContent.dbID = cur.getInt(0);
        userContent.setGuid(cur.getString(1));
        userContent.contentType = TSContentConstants.TSUserContentType.fromInt(cur.getInt(2));
        userContent.name = cur.getString(3);
        userContent.description = cur.getString(4);
        userContent.dateModified = new Date(cur.getLong(5));
        userContent.status = TSUserContentStatus.TSUSerContentStatusImported;
        userContent.selected = ITSMarkup.isMarkupSelected(userContent.dbID);

        return userContent;
    }



    /**
     * Downloads a bitmap from url
     *
     * @param url
     * @return null if error
     */
    public static Bitmap LazyLoad(String url) {

        // A new client per call, with 5 s connect and read timeouts. The connection manager is
        // shut down in the finally block, so nothing is reused across calls. Network and protocol
        // errors are logged and return null, and so does a body that BitmapFactory cannot decode.
        DefaultHttpClient client = new DefaultHttpClient();
        final HttpParams httpParameters = client.getParams();

        final int ConnTimeOutMs = 5000;

        HttpConnectionParams.setConnectionTimeout(httpParameters, ConnTimeOutMs);
        HttpConnectionParams.setSoTimeout(httpParameters, ConnTimeOutMs);

        try {
            HttpGet getRequest = new HttpGet(url);
            HttpResponse response = client.execute(getRequest);
            InputStream content = response.getEntity().getContent();
            try {
                Bitmap bmp = BitmapFactory.decodeStream(content);

                return bmp;
            } finally {
                content.close();
            }
        } catch (ClientProtocolException e) {
            Log.e("Icon", e.toString());
        } catch (IOException e) {
            Log.e("Icon", e.toString());
        } finally {
            client.getConnectionManager().shutdown();
        }
        return null;
    }
}
