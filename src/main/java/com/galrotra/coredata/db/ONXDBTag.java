/*
 * Keeps a static map of tags keyed by TagID, loaded from one query over the Tags table. updateTags
 * makes the table and the map match a supplied list of IDs to keep, then applies the per-tag
 * creates, updates and deletes inside a single transaction. Once that commits, tags gathered as
 * newly inserted are passed to the user helper. An SQLiteException empties the map and marks it
 * unloaded. Lookups read only the map.
 */
package com.galrotra.coredata.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.support.annotation.Nullable;
import android.util.Log;

import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.neotreksgrid.utilities.TSFormatHelper;
import com.galrotra.coredata.tag.ONXTag;
import com.galrotra.coredata.tag.ONXUserTag;
import com.galrotra.coredata.user.ONXUserHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ONXDBTag {

    private static final String TAG = "ONXDBTag";

    private static Map<Integer, ONXTag> cache = Collections.synchronizedMap(new HashMap<Integer, ONXTag>());
    /**
     * An AtomicBoolean makes writes visible to the unlocked reads in the lookup methods. fillCache
     * checks it again under the class lock.
     */
    private static AtomicBoolean isCacheFilled = new AtomicBoolean(false);

    /**
     * The callback fills a final list because the anonymous class cannot assign a local.
     * updateUserTags runs only when the transaction returned without throwing and the list is
     * non-empty.
     */
    public synchronized static boolean updateTags(final List<ONXTag> tags, final List<Integer> ids, final ONXDBHelper coreDataDB) {
        boolean success = true;

        final List<ONXUserTag> insertedTags = new ArrayList<>();

        try{
            coreDataDB.executeInTransaction(true, new DatabaseHelper.TransactionBody<Void>(){
                @Override
                public Void execute() {
                    insertedTags.addAll(updateTagsInternal(tags, ids, coreDataDB));
                    return null;
                }
            });

            if(insertedTags.size() > 0) {
                ONXUserHelper.getInstance().updateUserTags(insertedTags);
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "Error updating tags.", e);
            isCacheFilled.set(false);
            cache.clear();
            success = false;
        }

        return success;
    }

    /**
     * ids is the full set of IDs to keep. For example, with the map holding {1,2,3} and ids [1,3],
     * tag 2 is deleted before the tags are applied. A null ids skips everything, including the
     * tags list.
     */
    private static List<ONXUserTag> updateTagsInternal(final List<ONXTag> tags, final List<Integer> ids, final ONXDBHelper coreDataDB){
        if(! isCacheFilled.get()){
            fillCache(coreDataDB);
        }

        List<ONXUserTag> insertedTags = new ArrayList<>();

        if(ids != null) {
            // IDs are collected first and deleted in a second loop. deleteTagByID removes map
            // entries, and doing that while iterating the values would throw
            // ConcurrentModificationException.
            List<Integer> idsToRemove = new ArrayList<>();

            for(ONXTag tag : cache.values()){
                if (! ids.contains(tag.getId())) {
                    idsToRemove.add(tag.getId());
                }
            }

            for(Integer tagId : idsToRemove){
                deleteTagByID(tagId, coreDataDB);
            }

            // tags must be non-null whenever ids is, since it is iterated directly.
            for(ONXTag tag : tags){
                switch (tag.getUpdateType())
                {
                    case ONXObjectUpdateTypeCreate:
                    case ONXObjectUpdateTypeUpdate:
                    {
                        ContentValues values = getContentValuesForTag(tag);
                        // The values also carry TagID, so the insert fallback keeps the caller's
                        // ID.
                        int rowsAffected = coreDataDB.update("Tags", values, "TagID = ?", new String[]{Integer.toString(tag.getId())});

                        // When no row matched the ID, the tag is inserted. The cache entry is set in both cases.
                        if(rowsAffected <= 0) {
                            //Try Insert

                            coreDataDB.insertOrThrow("Tags", null, values);

                            ONXUserTag userTag = new ONXUserTag();

                            if(userTag.getUserID() > 0) {
                                insertedTags.add(new ONXUserTag(tag.getId()));
                            }

                        }

                        cache.put(tag.getId(), tag);
                    }
                        break;
                    case ONXObjectUpdateTypeDelete:
                    {
                        // deleteTagByID already removes the map entry, so the removal after it has
                        // no effect.
                        deleteTagByID(tag.getId(),coreDataDB);
                        cache.remove(tag.getId());
                    }
                        break;
                    default:
                        break;
                }

            }
        }

        return insertedTags;
    }

    /**
     * The date is written as an ISO 8601 string, which tagFromCursor parses back.
     */
    private static ContentValues getContentValuesForTag(ONXTag tag){
        ContentValues values = new ContentValues();

        values.put("TagID", tag.getId());
        values.put("Name", tag.getName());
        values.put("GroupID", tag.getGroupId());
        values.put("DateUpdated", TSFormatHelper.DateFormat.GetISO8601(tag.getDateUpdated()));

        return values;
    }

    private static synchronized void fillCache(final ONXDBHelper coreDataDB) {
        if(! isCacheFilled.get()) {
            // Rows are gathered in a local map and moved over in one synchronized putAll, so
            // readers see either none or all of them. Entries already in the shared map are kept.
            final Map<Integer, ONXTag> tagsFromDb = new HashMap<>();
            isCacheFilled.set(coreDataDB.getCursor("SELECT TagID, Name, GroupID, DateUpdated FROM Tags",
                    new String[0],
                    new DatabaseHelper.CursorFill<Boolean>() {
                        @Override
                        public Boolean FillByCursor(Cursor cur) {
                            if (cur.moveToFirst()) {
                                do {
                                    ONXTag tagFromCursor = tagFromCursor(cur);
                                    tagsFromDb.put(tagFromCursor.getId(), tagFromCursor);
                                } while (cur.moveToNext());
                            }
                            cache.putAll(tagsFromDb); //Only cache the values that came from the DB
                            return true;
                        }
                    }));
        }
    }

    /**
     * If this runs inside a transaction that later fails, updateTags clears the whole map anyway.
     */
    private static void deleteTagByID(int tagID, ONXDBHelper db){
        cache.remove(tagID);
        db.delete("Tags", "TagID = ?", new String[]{Integer.toString(tagID)});
    }

    /**
     * Column indexes follow the SELECT order in fillCache.
     */
    private static ONXTag tagFromCursor(Cursor cur){
        ONXTag tag = new ONXTag();

        tag.setId(cur.getInt(0));
        tag.setName(cur.getString(1));
        tag.setGroupId(cur.getInt(2));
        tag.setDateUpdated(TSFormatHelper.DateFormat.GetISO8601(cur.getString(3)));

        return tag;
    }

    public static List<ONXTag> getTags(ONXDBHelper coreDataDB) {
        if(! isCacheFilled.get()){
            fillCache(coreDataDB);
        }
        // The copy lets callers change the list without touching the map, though the tag objects
        // are shared.
        return new ArrayList<>(cache.values());
    }

    /**
     * Scans the key set. The == compares an Integer key with an int, which unboxes it, so the
     * match is by value. Returns null when no key matches.
     */
    @Nullable
    public static ONXTag getTagWithID(int tagID, ONXDBHelper coreDataDB) {
        if(! isCacheFilled.get()){
            fillCache(coreDataDB);
        }

        ONXTag retTag = null;

        synchronized (cache) {
            for (Integer id : cache.keySet()) {
                if(id == tagID){
                    retTag = cache.get(id);
                    break;
                }
            }
        }

        return retTag;
    }

    /**
     * Returns every ID whose tag name equals tagName, in map order, or an empty list when none
     * match. A null tagName matches nothing.
     */
    public static List<Integer> getTagIDsForTagName(String tagName, ONXDBHelper coreDataDB) {
        if(! isCacheFilled.get()){
            fillCache(coreDataDB);
        }

        List<Integer> retList = new ArrayList<>();

        synchronized (cache) {
            for(Integer id : cache.keySet()){
                if(cache.get(id).getName().equals(tagName)){
                    retList.add(id);
                }
            }
        }

        return retList;
    }
}
