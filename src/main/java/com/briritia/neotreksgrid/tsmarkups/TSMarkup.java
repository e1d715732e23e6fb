/*
 * Holds one user's named markup, which is a selectable list of map drawing elements, and stores it
 * in the local Markups and MarkupElements tables through the shared DatabaseHelper. A markup
 * starts with dbID -1. Its first save inserts the row and keeps the new ID; later saves update
 * that row, and each element is saved under the ID. The loaders rebuild markups in two queries:
 * first the Markups rows, then the joined element rows, whose graphics are read from disk through
 * TSMarkupElementStore. Changes are reported to the markup delegate and the view delegate, and
 * each async loader runs its synchronous counterpart on a new thread.
 */
package com.briritia.neotreksgrid.tsmarkups;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.util.SparseArray;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.google.gson.Gson;
import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.neotreksgrid.tsservice.cms.TSUserContent;
import com.briritia.neotreksgrid.utilities.TSFormatHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Identity is the database row ID: two instances with the same dbID are equal, while unsaved
 * instances (dbID -1) are equal only to themselves.
 */
public class TSMarkup extends ITSMarkup {

    private final static String TAG = TSMarkup.class.getSimpleName();

    /**
     * Row ID in Markups. It stays -1 until the first save inserts the row, and save checks it to
     * choose between insert and update.
     */
    private int dbID;
    /**
     * Written to the UserId column only on insert. The single-markup loader uses it to limit its
     * element query to this user's markups.
     */
    private int userID;
    /**
     * Id of the linked UserContent row. Save touches that row only when this is above zero, and
     * delete removes the row with this Id.
     */
    private int contentId;

    private String name;
    private AtomicBoolean selected;
    /**
     * Wrapped by Collections.synchronizedList in the constructor. setElements replaces the
     * contents rather than the list object, so references obtained from getElements stay live.
     */
    private List<TSMarkupElement> elements;

    /**
     * Transient fields are skipped by Java serialization and by Gson's default settings, so a
     * deserialized markup needs setContext and its delegates set again.
     */
    private transient Context appContext;

    /**
     * Receives insert, update and revert callbacks. markupElementDelegate below is told only about
     * elements added through addMarkupElement.
     */
    transient TSMarkupDelegate markupDelegate;
    transient TSMarkupDelegate markupElementDelegate;

    // for sync
    private Date lastSync;
    private String lastSyncResult;
    /**
     * Written to SyncStatus on every save; it is 0 unless it was set or loaded.
     */
    private int lastSyncStatus;
    private String lastSyncGuid;

    /**
     * Set to the current time by each save and read back from UpdateWhen by the loaders.
     */
    private Date lastUpdate;

    public Date getLastSync() {
        return lastSync;
    }

    public void setLastSync(Date lastSync) {
        this.lastSync = lastSync;
    }

    public Date getLastUpdate() { return this.lastUpdate; }

    public String getLastSyncResult() {
        return this.lastSyncResult;
    }

    public void setLastSyncResult(String lastSyncResult) {
        this.lastSyncResult = lastSyncResult;
    }

    public int getLastSyncStatus() {
        return this.lastSyncStatus;
    }

    public void setLastSyncStatus(int lastSyncStatus) {
        this.lastSyncStatus = lastSyncStatus;
    }

    public String getLastSyncGuid() { return lastSyncGuid; }

    public void setLastSyncGuid(String lastSyncGuid) { this.lastSyncGuid = lastSyncGuid; }

    /**
     * Builds an unsaved markup with an empty name, not selected, and with user -1.
     */
    public TSMarkup(Context context) {
        this("", false, -1, context);
    }

    /**
     * The selected flag and the element list are created before the arguments are applied. Only
     * the application context is kept, not the context that was passed in.
     */
    public TSMarkup(String name, boolean selected, int userId, Context app) {
        this.dbID = -1;
        this.userID = -1;
        this.selected = new AtomicBoolean(false);
        this.elements = Collections.synchronizedList(new ArrayList<TSMarkupElement>());

        this.name = name;
        this.selected.set(selected);
        userID = userId;

        appContext = app.getApplicationContext();
    }

    /**
     * Appends in memory only; the element reaches the database on the next save.
     */
    public void addMarkupElement(TSMarkupElement markupElement) {
        this.getElements().add(markupElement);
        if (markupElementDelegate != null) {
            markupElementDelegate.markupElementsUpdated();
        }
    }

    public String getName() {
        return this.name;
    }

    /**
     * Saves with reload on, so the delegate hears of the insert or update, and passes the current
     * time as the content modification date.
     */
    public void save() {
        save(true, new Date());
    }

    //TODO: look at exception handling and transactions
    public void save(boolean reload, Date dateModified) {
        // Decided before the insert, because the insert replaces dbID and the later steps need to
        // know whether the row was new.
        boolean isNew = (this.dbID == -1);
        this.lastUpdate = new Date(System.currentTimeMillis());

        ContentValues values = new ContentValues();
        values.put("Name", this.name);
        values.put("Selected", this.selected.get());
        // Stored as ISO 8601 text, which the loaders parse back through the same helper.
        values.put("UpdateWhen", TSFormatHelper.DateFormat.GetISO8601(lastUpdate));
        // SyncWhen and SyncResult are left out when null, so an update keeps whatever those
        // columns already hold.
        if (lastSync != null) {
            values.put("SyncWhen", TSFormatHelper.DateFormat.GetISO8601(lastSync));
        }
        if (lastSyncResult != null) {
            values.put("SyncResult", lastSyncResult);
        }
        values.put("SyncStatus", this.lastSyncStatus);
        values.put("SyncGuid", lastSyncGuid);
        values.put("ContentId", this.getContentId());

        if (isNew) {
            // UserId is written only on insert, so an update never moves a markup to another user.
            values.put("UserId", this.getUserID());
            // The row ID returned by the helper becomes dbID, so the elements saved below point at
            // this row.
            this.dbID = (int) DatabaseHelper.getMainDatabaseHelper().insert("Markups", null, values);
        } else {
            DatabaseHelper.getMainDatabaseHelper().update("Markups", values, "ID = ?", new String[] {Integer.toString(this.dbID)});
        }

        // Runs after the markup row is written so that, for a new markup, each element receives
        // the newly assigned dbID.
        for (TSMarkupElement element : this.getElements()) {
            element.save(this.dbID);
        }

        // Only an existing markup linked to content (contentId > 0) stamps its UserContent row; a
        // first save or a null date skips this step. For example, contentId 12 with user 5 loads
        // content 12 for user 5 and sets its modified date.
        if (!isNew && this.contentId > 0 && dateModified != null) {
            TSUserContent userContent = TSUserContent.getContentFromDB(this.contentId, this.userID);
            userContent.setDateModified(dateModified);
            userContent.save();
        }

        // With reload false the delegate is not told about the save at all.
        if (this.markupDelegate != null && reload) {
            if (isNew) {
                this.markupDelegate.markupInserted(this);
            } else {
                this.markupDelegate.markupUpdated(this);
            }
        }
    }

    /**
     * Links the markup to a content id and saves it, using the current time when no modification
     * date is given. For an existing markup with a content id above zero, that date is written to
     * its UserContent row.
     */
    public void updateContentId(int contentId, Date modificationDate) {

        this.setContentId(contentId);

        if (null == modificationDate) {
            modificationDate = new Date();
        }

        this.save(true, modificationDate);

        if (this.markupDelegate != null) {
            // Sets the current screen title to the markup name through the delegate's view
            // controller delegate.
            this.markupDelegate.markupsViewControllerDelegate().setTitleForCurrentViewController(this.name);
        }

        // After the save, ContentId is written again together with a fresh UpdateWhen, so the
        // column holds a time at least as late as the one save wrote. The in-memory lastUpdate
        // keeps the value from the save.
        ContentValues values = new ContentValues();
        values.put("ContentId", this.getContentId());
        values.put("UpdateWhen", TSFormatHelper.DateFormat.GetISO8601(new Date(System.currentTimeMillis())));

        DatabaseHelper.getMainDatabaseHelper().update("Markups", values, "ID = ?", new String[] {Integer.toString(this.dbID)});
    }

    //TODO: look at exception handling and transactions
    public void revertAllChanges() {
        // Only a saved markup can revert; for dbID -1 nothing changes and no callbacks fire.
        if (this.dbID != -1) {
            // Restores the stored name. If the row is gone the cursor is empty and the name
            // becomes null.
            this.name = DatabaseHelper.getMainDatabaseHelper().getCursor("select Name from Markups where ID = ?", new String[] {Integer.toString(this.dbID)}, new DatabaseHelper.CursorFill<String>() {
                @Override
                public String FillByCursor(Cursor cursor) {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                    return null;
                }
            });
            // markupWillRevert is called after the name is restored but before the elements are
            // swapped, and markupDidRevert is called once the new list is in place.
            if (this.markupDelegate != null) {
                this.markupDelegate.markupWillRevert(this);
            }

            // The in-memory elements are dropped and rebuilt from the rows stored under this
            // markup, so unsaved additions and edits are lost.
            this.getElements().clear();
            this.getElements().addAll(DatabaseHelper.getMainDatabaseHelper().getCursor("select ID, Name, Type, Selected, Data, IconGuid, Image from MarkupElements where MarkupID = ?", new String[] {Integer.toString(this.dbID)}, new DatabaseHelper.CursorFill<List<TSMarkupElement>>() {
                @Override
                public List<TSMarkupElement> FillByCursor(Cursor cur) {
                    List<TSMarkupElement> retVal = new ArrayList<>();
                    if (cur.moveToFirst()) {
                        do {
                            int elementdbid = cur.getInt(0);
                            String name = cur.getString(1);
                            TSMarkupElementType type = TSMarkupElementType.fromValue(cur.getInt(2));
                            boolean selected = (cur.getInt(3) == 1);
                            // Unlike the loaders, revert rebuilds the graphic from the JSON in the
                            // Data blob, decoded with the platform default charset.
                            String data = new String(cur.getBlob(4));
                            Integer iconID = null;
                            if (!cur.isNull(5)) {
                                // IconGuid is read as text and parsed to an int; a non-numeric
                                // value makes parseInt throw NumberFormatException.
                                iconID = Integer.parseInt(cur.getString(5));
                            }
                            String image = cur.getString(6);
                            Gson gson = TSMarkJsonParser.getGson(null);
                            Graphic graphic = gson.fromJson(data, Graphic.class);
                            // Here the spatial reference comes from the graphic itself, while the
                            // loaders take it from the graphic's spatialReference attribute.
                            TSMarkupElement markUpElement = new TSMarkupElement(name, graphic, selected, type, image, iconID, graphic.getSpatialReference(), elementdbid, appContext);
                            retVal.add(markUpElement);
                        } while (cur.moveToNext());
                    }
                    return retVal;
                }
            }));
            if (this.markupDelegate != null) {
                this.markupDelegate.markupDidRevert(this);
            }
        }
    }

    //TODO: look at exception handling and transactions
    public void delete(TSMarkupsViewDelegate markupsViewDelegate) {
        // For dbID -1 nothing happens, and the view is not told either.
        if (this.dbID != -1) {
            // Removes the markup row, every element row under it, and the UserContent row whose Id
            // equals contentId.
            DatabaseHelper.getMainDatabaseHelper().delete("Markups", "ID = ?", new String[] {Integer.toString(this.dbID)});
            DatabaseHelper.getMainDatabaseHelper().delete("MarkupElements", "MarkupID = ?", new String[] {Integer.toString(this.dbID)});
            DatabaseHelper.getMainDatabaseHelper().delete("UserContent", "Id = ?", new String[] {Integer.toString(this.getContentId())});

            if (markupsViewDelegate != null) {
                // Graphic ids come from the in-memory elements, which this method does not clear.
                int[] graphics = new int[this.getElements().size()];
                int i = 0;
                for (TSMarkupElement element : this.getElements()) {
                    graphics[i++] = element.getGraphicId();
                }
                markupsViewDelegate.removeMarkupElements(graphics);
                // The view drops the element graphics first, then hears that the markup itself is
                // gone.
                markupsViewDelegate.markupDeleted(this);
            }
        }
    }

    /**
     * Works on in-memory elements whether or not the markup is saved; each element deletes its own
     * storage.
     */
    public void deleteElements(List<TSMarkupElement> elements, TSMarkupsViewDelegate markupsViewDelegate) {
        if (elements != null) {
            // Sized to the input list, so the graphic id of every given element is sent to the
            // view, including elements not found in this markup.
            int[] graphics = new int[elements.size()];
            int i = 0;
            for (TSMarkupElement element : elements) {
                graphics[i++] = element.getGraphicId();

                // remove relies on TSMarkupElement.equals. A miss is only logged, and the element
                // is still deleted.
                boolean removed = this.elements.remove(element);
                if(!removed) {
                    Log.w(TAG, "Element not found: " + element );
                }

                element.delete();
            }
            if (markupsViewDelegate != null) {
                markupsViewDelegate.removeMarkupElements(graphics);
            }
        }
    }

    /**
     * The stored rows are deleted only when the markup is saved, but the view and the in-memory
     * list are cleared either way.
     */
    public void deleteAllElements(TSMarkupsViewDelegate markupsViewDelegate) {
        if (this.dbID != -1) {
            DatabaseHelper.getMainDatabaseHelper().delete("MarkupElements", "MarkupID = ? ", new String[] {Integer.toString(this.dbID)});
        }
        if (markupsViewDelegate != null) {
            // Graphic ids are collected before the list is cleared below; clearing first would
            // send an empty array.
            int[] graphics = new int[this.getElements().size()];
            int i = 0;
            for (TSMarkupElement element : this.getElements()) {
                graphics[i++] = element.getGraphicId();
            }
            markupsViewDelegate.removeMarkupElements(graphics);
        }
        this.getElements().clear();
    }

    /**
     * Runs getMarkupFromDB on a new TSMarkupLoad thread and returns at once.
     */
    public static void getMarkupFromDBAsync(int markupId, TSMarkupLoadDelegate delegate, Context context) {
        Thread loader = new TSMarkupLoad(markupId, delegate, context);
        loader.start();
    }

    /**
     * Returns null when no Markups row has this ID; otherwise returns the markup with its elements
     * loaded from disk.
     */
    public static TSMarkup getMarkupFromDB(int markUpId, Context context) {
        final Context app = context;

        // ID is the key, so the ordering and limit leave at most one row.
        TSMarkup retVal = DatabaseHelper.getMainDatabaseHelper().getCursor("select ID, Name, Selected, ContentId, UpdateWhen, SyncWhen, SyncResult, SyncStatus, SyncGuid, UserId from Markups where ID = ? order by ID desc limit 1", new String[] {Integer.toString(markUpId)}, new DatabaseHelper.CursorFill<TSMarkup>() {
            @Override
            public TSMarkup FillByCursor(Cursor cursor) {
                if (cursor.moveToFirst()) {
                    int dbid = cursor.getInt(0);
                    String name = cursor.getString(1);
                    // Any non-zero Selected value counts as selected.
                    boolean selected = (cursor.getInt(2) == 0) ? false : true;
                    int contentId = cursor.getInt(3);
                    Date updateWhen = TSFormatHelper.DateFormat.GetISO8601(cursor.getString(4));
                    Date syncWhen = TSFormatHelper.DateFormat.GetISO8601(cursor.getString(5));
                    String syncResult = cursor.getString(6);
                    int syncStatus = cursor.getInt(7);
                    String syncGuid = cursor.getString(8);
                    int userId = cursor.getInt(9);

                    TSMarkup retVal = new TSMarkup(name, selected, userId, app);
                    retVal.dbID = dbid;
                    retVal.lastUpdate = updateWhen;
                    retVal.lastSync = syncWhen;
                    retVal.lastSyncResult = syncResult;
                    retVal.lastSyncStatus = syncStatus;
                    retVal.lastSyncGuid = syncGuid;
                    retVal.setContentId(contentId);
                    return retVal;
                }

                return null;

            }
        });

        if (retVal == null) {
            return null;
        }

        // Filtering on the UserId read above as well as the ID limits the join to this markup. The
        // fill adds each element to the markup passed in and returns that markup.
        retVal = DatabaseHelper.getMainDatabaseHelper().getCursor("select me.ID, me.MarkupID, me.Name, me.Type, me.Selected, me.Data, me.IconGuid, me.Image from MarkupElements as me inner join Markups as m on me.MarkupID = m.ID where m.UserId = ? and m.ID = ?", new String[] {Integer.toString(retVal.getUserID()), Integer.toString(retVal.dbID)}, new DatabaseHelper.CursorFillWithAttr<TSMarkup, TSMarkup>() {
            @Override
            public TSMarkup FillByCursor(Cursor cursor, TSMarkup obj) {
                if (cursor.moveToFirst()) {
                    // One Gson instance is shared by every row of the cursor.
                    Gson gson = TSMarkJsonParser.getGson(null);
                    do {
                        int elementdbid = cursor.getInt(0);
                        int markupdbid = cursor.getInt(1);
                        String name = cursor.getString(2);
                        TSMarkupElementType type = TSMarkupElementType.fromValue(cursor.getInt(3));
                        boolean selected = (cursor.getInt(4) == 0) ? false : true;
                        Integer iconID = null;
                        if (!cursor.isNull(6)) {
                            iconID = Integer.parseInt(cursor.getString(6));
                        }
                        String image = cursor.getString(7);
                        // Element geometry is read from disk by markup ID and element ID, not from
                        // the Data column selected here. A null graphic leaves the spatial
                        // reference null.
                        Graphic graphic = TSMarkupElementStore.LoadElementFromDisk(markupdbid, elementdbid, gson, app);
                        TSMarkupElement markUpElement = new TSMarkupElement(name, graphic, selected, type, image, iconID, graphic != null ? (SpatialReference) graphic.getAttributeValue("spatialReference") : null, elementdbid, app);
                        obj.getElements().add(markUpElement);
                    } while (cursor.moveToNext());
                }
                return obj;
            }
        }, retVal);

        return retVal;
    }

    /**
     * Runs getMarkupsFromDB on a new TSMarkupsLoad thread.
     */
    public static void getMarkupsFromDBAsync(int userId, TSMarkupsLoadDelegate delegate, Context context) {
        Thread loader = new TSMarkupsLoad(userId, delegate, context);
        loader.start();
    }

    /**
     * Builds every markup of the user keyed by row ID, fills them from one joined element query,
     * and returns them as a list. A user with no markups gets an empty list.
     */
    public static List<TSMarkup> getMarkupsFromDB(int userId, Context context) {
        final Context app = context;
        final int uid = userId;

        SparseArray<TSMarkup> retVal = DatabaseHelper.getMainDatabaseHelper().getCursor("select ID, Name, Selected, ContentId, UpdateWhen, SyncWhen, SyncResult, SyncStatus, SyncGuid from Markups where UserId = ? order by ID", new String[] {Integer.toString(uid)}, new DatabaseHelper.CursorFill<SparseArray<TSMarkup>>() {
            @Override
            public SparseArray<TSMarkup> FillByCursor(Cursor cursor) {
                SparseArray<TSMarkup> retVal = new SparseArray<>();
                if (cursor.moveToFirst()) {
                    do {
                        int dbid = cursor.getInt(0);
                        String name = cursor.getString(1);
                        boolean selected = (cursor.getInt(2) != 0);
                        int contentId = cursor.getInt(3);
                        Date updateWhen = TSFormatHelper.DateFormat.GetISO8601(cursor.getString(4));
                        Date syncWhen = TSFormatHelper.DateFormat.GetISO8601(cursor.getString(5));
                        String syncResult = cursor.getString(6);
                        int syncStatus = cursor.getInt(7);
                        String syncGuid = cursor.getString(8);

                        // The user id comes from the argument, because UserId is not selected in
                        // this query.
                        TSMarkup markup = new TSMarkup(name, selected, uid, app);
                        markup.dbID = dbid;
                        markup.lastUpdate = updateWhen;
                        markup.lastSync = syncWhen;
                        markup.lastSyncResult = syncResult;
                        markup.lastSyncStatus = syncStatus;
                        markup.lastSyncGuid = syncGuid;
                        markup.setContentId(contentId);
                        // Keyed by row ID so the element query below can find each element's owner
                        // with one lookup.
                        retVal.put(dbid, markup);
                    } while (cursor.moveToNext());
                }
                return retVal;
            }
        });

        // Elements of all the user's markups are loaded in a single joined query
        return DatabaseHelper.getMainDatabaseHelper().getCursor("select me.ID, me.MarkupID, me.Name, me.Type, me.Selected, me.Data, me.IconGuid, me.Image from MarkupElements as me inner join Markups as m on me.MarkupID = m.ID where m.UserId = ?", new String[] {Integer.toString(uid)}, new DatabaseHelper.CursorFillWithAttr<List<TSMarkup>, SparseArray<TSMarkup>>() {
            @Override
            public List<TSMarkup> FillByCursor(Cursor cursor, SparseArray<TSMarkup> obj) {
                if (cursor.moveToFirst()) {
                    Gson gson = TSMarkJsonParser.getGson(null);
                    do {
                        int elementdbid = cursor.getInt(0);
                        int markupdbid = cursor.getInt(1);
                        String name = cursor.getString(2);
                        TSMarkupElementType type = TSMarkupElementType.fromValue(cursor.getInt(3));
                        boolean selected = (cursor.getInt(4) == 0) ? false : true;
                        Integer iconID = null;
                        if (!cursor.isNull(6)) {
                            iconID = Integer.parseInt(cursor.getString(6));
                        }
                        String image = cursor.getString(7);
                        Graphic graphic = TSMarkupElementStore.LoadElementFromDisk(markupdbid, elementdbid, gson, app);
                        TSMarkupElement markUpElement = new TSMarkupElement(name, graphic, selected, type, image, iconID, graphic != null ? (SpatialReference) graphic.getAttributeValue("spatialReference") : null, elementdbid, app);
                        // The two queries may see different Markups rows for this user. An element
                        // whose MarkupID is missing from obj is skipped.
                        TSMarkup owner = obj.get(markupdbid);
                        if (owner != null) {
                            owner.getElements().add(markUpElement);
                        }
                    } while (cursor.moveToNext());
                }
                List<TSMarkup> ret = new ArrayList<>();
                // SparseArray keeps its keys sorted, so the list is in ascending row ID order;
                // with keys 3 and 7, the markup with ID 3 comes first.
                for (int index = 0; index <= obj.size() - 1; index++) {
                    ret.add(obj.valueAt(index));
                }
                return ret;
            }
        }, retVal);
    }
    /**
     * Runs getFirstMarkupFromDBForUser on a new TSMarkupByUserLoad thread.
     */
    public static void getFirstMarkupFromDBAsyncForUser(int userId, TSMarkupLoadDelegate delegate, Context context)
    {
        Thread loader = new TSMarkupByUserLoad(userId, delegate, context);
        loader.start();
    }

    /**
     * Picks the user's markup with the highest row ID (order by ID desc limit 1) and loads its
     * elements; returns null when the user has no markups. With IDs 4, 9 and 11, the markup with
     * ID 11 is returned.
     */
    public static TSMarkup getFirstMarkupFromDBForUser(int userId, Context context)
    {
        final Context app = context;
        final int uid = userId;

        TSMarkup retVal = DatabaseHelper.getMainDatabaseHelper().getCursor("select ID, Name, Selected, ContentId, UpdateWhen, SyncWhen, SyncResult, SyncStatus, SyncGuid from Markups where UserId = ? order by ID desc limit 1", new String[] {Integer.toString(uid)}, new DatabaseHelper.CursorFill<TSMarkup>() {
            @Override
            public TSMarkup FillByCursor(Cursor cursor) {
                if (cursor.moveToFirst()) {
                    int dbid = cursor.getInt(0);
                    String name = cursor.getString(1);
                    boolean selected = (cursor.getInt(2) != 0);
                    int contentId = cursor.getInt(3);
                    Date updateWhen = TSFormatHelper.DateFormat.GetISO8601(cursor.getString(4));
                    Date syncWhen = TSFormatHelper.DateFormat.GetISO8601(cursor.getString(5));
                    String syncResult = cursor.getString(6);
                    int syncStatus = cursor.getInt(7);
                    String syncGuid = cursor.getString(8);

                    TSMarkup retVal = new TSMarkup(name, selected, uid, app);
                    retVal.dbID = dbid;
                    retVal.lastUpdate = updateWhen;
                    retVal.lastSync = syncWhen;
                    retVal.lastSyncResult = syncResult;
                    retVal.lastSyncStatus = syncStatus;
                    retVal.lastSyncGuid = syncGuid;
                    retVal.setContentId(contentId);
                    return retVal;
                }

                return null;
            }
        });

        if (retVal == null) {
            return null;
        }

        retVal = DatabaseHelper.getMainDatabaseHelper().getCursor("select me.ID, me.MarkupID, me.Name, me.Type, me.Selected, me.Data, me.IconGuid, me.Image from MarkupElements as me inner join Markups as m on me.MarkupID = m.ID where m.UserId = ? and m.ID = ?", new String[] {Integer.toString(uid), Integer.toString(retVal.dbID)}, new DatabaseHelper.CursorFillWithAttr<TSMarkup, TSMarkup>() {
            @Override
            public TSMarkup FillByCursor(Cursor cursor, TSMarkup obj) {
                if (cursor.moveToFirst()) {
                    Gson gson = TSMarkJsonParser.getGson(null);
                    do {
                        int elementdbid = cursor.getInt(0);
                        int markupdbid = cursor.getInt(1);
                        String name = cursor.getString(2);
                        TSMarkupElementType type = TSMarkupElementType.fromValue(cursor.getInt(3));
                        boolean selected = (cursor.getInt(4) == 0) ? false : true;
                        Integer iconID = null;
                        if (!cursor.isNull(6)) {
                            iconID = Integer.parseInt(cursor.getString(6));
                        }
                        String image = cursor.getString(7);
                        Graphic graphic = TSMarkupElementStore.LoadElementFromDisk(markupdbid, elementdbid, gson, app);
                        TSMarkupElement markUpElement = new TSMarkupElement(name, graphic, selected, type, image, iconID, graphic != null ? (SpatialReference) graphic.getAttributeValue("spatialReference") : null, elementdbid, app);
                        obj.getElements().add(markUpElement);
                    } while (cursor.moveToNext());
                }
                return obj;
            }
        }, retVal);

        return retVal;

    }

    public int getDbID() {
        return this.dbID;
    }

    public int getContentId() {
        return contentId;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

    /**
     * Returns the live synchronized list, not a copy; additions made through it do not notify the
     * element delegate.
     */
    public List<TSMarkupElement> getElements() {
        return this.elements;
    }

    /**
     * Clears and refills the existing list; null leaves it empty.
     */
    public void setElements(List<TSMarkupElement> elements) {
        this.elements.clear();
        if(elements != null){
            this.elements.addAll(elements);
        }
    }

    public int getUserID() {
        return this.userID;
    }

    public void setUserId(int userId) {
        this.userID = userId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMarkupElementDelegate(TSMarkupDelegate markupElementDelegate) {
        this.markupElementDelegate = markupElementDelegate;
    }

    public TSMarkupDelegate getMarkupElementDelegate() {
        return this.markupElementDelegate;
    }

    public void setMarkupDelegate(TSMarkupDelegate markupDelegate) {
        this.markupDelegate = markupDelegate;
    }

    public TSMarkupDelegate getMarkupDelegate() {
        return this.markupDelegate;
    }

    public boolean isSelected() {
        return this.selected.get();
    }

    public void setSelected(boolean selected) {
        this.selected.set(selected);
    }

    /**
     * Stores only the application context, as the constructor does.
     */
    public void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TSMarkup{");
        sb.append("name='").append(name).append('\'');
        sb.append(", dbID=").append(dbID);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o){
            return true;
        }

        if (!(o instanceof TSMarkup)) {
            return false;
        }

        TSMarkup tsMarkup = (TSMarkup) o;

        // Two unsaved markups are never equal, even with the same content, because -1 does not
        // identify a row.
        if (  this.getDbID() == -1 && tsMarkup.getDbID() == -1) {
            return false;
        }


        return this.getDbID() == tsMarkup.getDbID();
    }

    @Override
    public int hashCode() {
        // Uses the row ID, so equal markups share a hash. Every unsaved markup hashes to -1, and a
        // markup's hash changes when its first save assigns a row ID.
        return getDbID();
    }
}
