/*
 * Keeps the Layers table and a process-wide in-memory map of ONXLayer objects in step, and serves
 * most reads from the map. The map is filled lazily on first use by one full query plus one
 * sublayer lookup per layer. After that, each write path changes both the database rows and the
 * map entry. Imports go through updateLayers, which wraps updateLayersWithBundle in a transaction
 * and drops the whole map if SQLite throws. User-chosen values (favorite, selected, transparency)
 * live in separate Custom columns that the import update path leaves untouched; they are seeded on
 * insert and written on their own by updateAndSaveCustomValues.
 */
package com.galrotra.coredata.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.briritia.neotreksgrid.TSLayerEngine;
import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.neotreksgrid.utilities.TSFormatHelper;
import com.briritia.utils.collections.CollectionMap;
import com.briritia.utils.collections.ICollectionMap;
import com.galrotra.coredata.ONXTagGroup;
import com.galrotra.coredata.bundles.ONXBundle;
import com.galrotra.coredata.layer.ONXLayer;
import com.galrotra.coredata.layer.ONXSublayer;
import com.galrotra.coredata.layer.ONXTagUID;
import com.galrotra.coredata.utils.ONXUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ONXDBLayer {

	private static final String TAG = "ONXDBLayer";

	/**
	 * Column order is a contract: layerFromCursor reads these columns by position, so a column
	 * added, removed or moved here must be mirrored there at the same index.
	 */
	private static final String SQL_QUERY = "SELECT " +
			"LayerID, " +
			"IsBasemap, " +
			"CacheVersionID, " +
			"Description, " +
			"DateUpdated, " +
			"UserName, " +
			"Password, " +
			"ServiceName, " +
			"ThumbnailLink, " +
			"Type, " +
			"URL, " +
			"IsPublic, " +
			"MinScale, " +
			"MaxScale, " +
			"AllowCache, " +
			"ShowSublayers, " +
			"DefaultCachedBasemap, " +
			"IsFree, " +
			"FreeOnly, " +
			"AttributesFilter, " +
			"AttributesOrder, " +
			"DefaultSublayer, " +
			"Position, " +
			"MinTransparency, " +
			"MaxTransparency, " +
			"DefaultTransparency, " +
			"AlternativeURL, " +
			"EIMD5, " +
			"RegionUID, " +
			"IsDefaultFavorite, " +
			"CustomFavorite, " +
			"CustomSelected, " +
			"CustomTransparency, " +
			"Header, " +
			"GMU, " +
			"FuseSublayersCache, " +
			"Tags " +
			"FROM Layers";

	private static final String SQL_QUERY_SINGLE_LAYER = SQL_QUERY + " WHERE LayerID = ?";
	/**
	 * Finds non-basemap layers that no bundle references; only deleteOrphanLayers uses it.
	 */
	private static final String SQL_QUERY_UNUSED_LAYERS = "SELECT LayerID FROM Layers where IsBasemap = 0 AND LayerID NOT IN (Select LayerID from BundleLayers)";


	/**
	 * Keyed by LayerID and shared by every method here. The synchronized wrapper guards single
	 * calls. Iteration happens either inside synchronized (cache) or over a copy made with new
	 * ArrayList, whose toArray call takes the map's lock, so concurrent puts and removes cannot
	 * break a loop.
	 */
	private static Map<Integer, ONXLayer> cache = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Set only by fillCache, and true only when the full query returned at least one row, so an
	 * empty Layers table makes every later read query again. updateLayers resets it to false after
	 * a failure.
	 */
	private static boolean isCacheFilled = false;


	//layerBundleIDs: when given, cached layers of the same kind (basemap or not) that are not in the list are removed
	public static void updateLayersWithBundle(List<ONXLayer> layers, List<Integer> layerBundleIDs, boolean isBasemaps, ONXBundle bundle, ONXDBHelper coreDB) {
		if (!isCacheFilled) {
			fillCache(coreDB);
		}
		if (layerBundleIDs != null) {
			// Example: isBasemaps false, IDs [1, 2], and a cache holding non-basemaps 1 and 3 plus
			// basemap 4 deletes only layer 3.
			List<Integer> layersIDsToBeRemoved = new ArrayList<>();
			// IDs are gathered under the map's lock and deleted afterwards, because
			// deleteLayerByID removes from this same map and would break the iteration.
			synchronized (cache) {
				for (ONXLayer tmpLayer : cache.values()) {
					if (tmpLayer.isBasemap() == isBasemaps && !layerBundleIDs.contains(tmpLayer.getLayerID())) {
						layersIDsToBeRemoved.add(tmpLayer.getLayerID());
					}
				}
			}

			for (Integer layerIDToBeRemoved : layersIDsToBeRemoved) {
				deleteLayerByID(layerIDToBeRemoved, coreDB);
			}
		}

		for (ONXLayer newLayer : layers) {

			switch (newLayer.getUpdateType()) {
				case ONXObjectUpdateTypeCreate:
				case ONXObjectUpdateTypeUpdate: {
					ContentValues layerCV = getContentValuesForLayer(newLayer, false);
					// Custom columns are left out of layerCV, so an update keeps the stored
					// favorite, selected and transparency values. The affected-row count tells
					// whether the layer already existed.
					boolean exists = coreDB.update("Layers",
							layerCV,
							"LayerID = ?",
							new String[]{Integer.toString(newLayer.getLayerID())}) > 0;

					// New layer: custom values are seeded before insert. Basemaps start selected;
					// other layers start selected only when the bundle's default selection lists
					// them, so with the null bundle that updateLayers passes they start
					// unselected. Favorite and transparency start from the layer's defaults.
					if (!exists) {
						// set default selection
						boolean selected = false;
						if(isBasemaps) {
							selected = true;
						} else if (bundle != null) {
							selected = bundle.getDefaultLayerSelection().contains(newLayer.getLayerID());
						}
						newLayer.setCustomSelected(selected, ONXDBHelper.getInstance(), true);
						newLayer.setCustomFavorite(newLayer.isDefaultFavorite(), ONXDBHelper.getInstance(), true);
						newLayer.setCustomTransparency(newLayer.getDefaultTransparency(), ONXDBHelper.getInstance(), true);

						// Custom columns are added only on this insert path, so the new row
						// carries the seeded values.
						addCustomValues(newLayer, layerCV);
						coreDB.insertOrThrow("Layers", null, layerCV);
					} else {
						// Existing layer: the incoming object is about to replace the cached one,
						// so it first takes over the old object's custom values. Without this, the
						// map would show defaults while the row still holds the user's choices.
						ONXLayer oldLayer = cache.get(newLayer.getLayerID());
						if (oldLayer != null) {
							newLayer.setCustomFavorite(oldLayer.isCustomFavorite(), (ONXDBHelper) null, false);
							newLayer.setCustomSelected(oldLayer.isCustomSelected(), (ONXDBHelper) null, false);
							newLayer.setCustomTransparency(oldLayer.getCustomTransparency(), (ONXDBHelper) null, false);
						}
					}

					// On both insert and update the incoming object becomes the cache entry, and
					// its sublayers are then written.
					cache.put(newLayer.getLayerID(), newLayer);
					ONXDBSublayer.updateSublayers(newLayer.getONXSublayers(), coreDB);
				} break;
				case ONXObjectUpdateTypeDelete: {
					deleteLayerByID(newLayer.getLayerID(), coreDB);
				} break;
				// Only the sublayers are written for a partial update, not the layer row. The
				// cache entry is then rebuilt from the database rather than taken from the passed
				// object.
				case ONXObjectUpdateTypePartial: {
					ONXDBSublayer.updateSublayers(newLayer.getONXSublayers(), coreDB);
					resetCacheForLayer(ONXDBHelper.getInstance(), newLayer.getLayerID());
				} break;
			}
		}
	}

	/**
	 * Holds the class lock that fillCache and resetCacheForLayer also take, so imports through
	 * here and cache loads cannot interleave. On SQLiteException the map and its flag are dropped,
	 * so the next read reloads from the database instead of trusting entries that were changed
	 * during the failed run. Returns false only in that case.
	 */
	public static synchronized boolean updateLayers(final List<ONXLayer> layers, final List<Integer> layerBundleIDs, final boolean isBasemaps, final ONXDBHelper coreDataDB) {
		boolean result = true;
		try {
			coreDataDB.executeInTransaction(true, new DatabaseHelper.TransactionBody<Void>() {
				@Override
				public Void execute() {
					updateLayersWithBundle(layers, layerBundleIDs, isBasemaps, null, coreDataDB);
					return null;
				}
			});
		} catch (SQLiteException e) {
			Log.e(TAG, "Error updating layers.", e);
			isCacheFilled = false;
			cache.clear();
			result = false;
		}
		return result;

	}

	public static boolean updateLayer(ONXLayer layer, ONXDBHelper coreDataDB) {
		// Passes null bundle IDs, so no other layers are removed, and uses the layer's own basemap
		// flag as the kind.
		return updateLayers(Arrays.asList(layer), null, layer.isBasemap(), coreDataDB);
	}

	public static ONXLayer getLayerWithLayerID(int layerID, ONXDBHelper coreDataDB) {
		return getLayerWithLayerIDInternal(layerID, coreDataDB, false);
	}

	public static ONXLayer getBasemapWithLayerID(int layerID, ONXDBHelper coreDataDB) {
		return getLayerWithLayerIDInternal(layerID, coreDataDB, true);
	}

	/**
	 * With basemapOnly set, a cached non-basemap ID returns null, just like an unknown ID; both
	 * misses are only logged.
	 */
	private static ONXLayer getLayerWithLayerIDInternal(int layerID, ONXDBHelper coreDataDB, boolean basemapOnly) {
		if (!isCacheFilled) {
			fillCache(coreDataDB);
		}
		ONXLayer result = cache.get(layerID);
		if (result == null) {
			Log.d("Layer", "Layer not found " + Integer.toString(layerID));
		}
		else if (basemapOnly && !result.isBasemap()) {
			Log.d("Layer", "Layer not found " + Integer.toString(layerID));
			result = null;
		}
		return result;
	}

	public static List<ONXLayer> getLayers(ONXDBHelper coreDataDB) {
		return getLayersInternal(coreDataDB, false);
	}

	public static List<ONXLayer> getBasemaps(ONXDBHelper coreDataDB) {
		return getLayersInternal(coreDataDB, true);
	}

	/**
	 * Each row's layer comes from the cache, not from the cursor, so the list holds the shared
	 * cached objects in BundleLayers.Position order. When foundDefaultSelectedLayerIDs is non-null
	 * it acts as an out-parameter: it is appended to, never cleared, and gains the IDs flagged
	 * DefaultSelected for this bundle.
	 */
	public static List<ONXLayer> getLayersForBundleID(int bundleID, final List<Integer> foundDefaultSelectedLayerIDs, final ONXDBHelper coreDataDB) {
		if (!isCacheFilled) {
			fillCache(coreDataDB);
		}
		List<ONXLayer> result = coreDataDB.getCursor(
				"SELECT l.LayerID, bl.DefaultSelected FROM Layers AS l " +
				"INNER JOIN BundleLayers bl ON bl.LayerID = l.LayerID " +
				"WHERE bl.BundleID = ? order by bl.Position",
				new String[]{Integer.toString(bundleID)}, new DatabaseHelper.CursorFill<List<ONXLayer>>() {
					@Override
					public List<ONXLayer> FillByCursor(Cursor cursor) {
						List<ONXLayer> layers = new ArrayList<>();
						if (cursor.moveToFirst()) {
							do {
								int layerID = cursor.getInt(0);
								boolean isDefaultSelected = ONXDBUtils.intToBoolean(cursor.getInt(1));

								layers.add(cache.get(layerID));

								if (foundDefaultSelectedLayerIDs != null && isDefaultSelected) {
									foundDefaultSelectedLayerIDs.add(layerID);
								}
							} while (cursor.moveToNext());
						}
						return layers;
					}
		});

		return result;
	}

	/**
	 * With basemapsOnly false, every cached layer is returned, basemaps included; with true, only
	 * basemaps. Order follows the hash map, not Position.
	 */
	private static List<ONXLayer> getLayersInternal(ONXDBHelper coreDataDB, boolean basemapsOnly) {
		if (!isCacheFilled) {
			fillCache(coreDataDB);
		}
		List<ONXLayer> result = new ArrayList<>();
		for (ONXLayer layer : new ArrayList<>(cache.values())) {
			if (!basemapsOnly || layer.isBasemap() ) {
				result.add(layer);
			}
		}
		return result;
	}

	/**
	 * Removes the cache entry first, then the layer's rows in Layers, BundleLayers and Sublayers.
	 * Any sublayer-side cache is left to ONXDBSublayer, which deleteOrphanLayers calls separately.
	 */
	private static void deleteLayerByID(int layerID, ONXDBHelper coreDataDB) {
		cache.remove(layerID);
		coreDataDB.delete("Layers", "LayerID = ?", new String[]{Integer.toString(layerID)});
		coreDataDB.delete("BundleLayers", "LayerID = ?", new String[]{Integer.toString(layerID)});
		coreDataDB.delete("Sublayers", "LayerID = ?", new String[]{Integer.toString(layerID)});
	}

	/**
	 * Example: with regionIDs {5} and cached layers A (region 5), B (region 7) and C (no region),
	 * the result is A and C when excludeLayersWithoutRegion is false, and only A when it is true.
	 */
	public static List<Integer> getLayerIDsWithRegionIDs(Collection<Integer> regionIDs, boolean excludeLayersWithoutRegion, ONXDBHelper coreDataDB) {
		if (!isCacheFilled) {
			fillCache(coreDataDB);
		}
		List<Integer> layerIDs = new ArrayList<>();

		for (ONXLayer layer : new ArrayList<>(cache.values())) {
			if (layer.getRegionUID() == null) {
				if (!excludeLayersWithoutRegion) {
					//include layers that have no region assigned
					layerIDs.add(layer.getLayerID());
				}
			} else {
				if (regionIDs.contains(layer.getRegionUID())) {
					layerIDs.add(layer.getLayerID());
				}
			}
		}
		return layerIDs;
	}

	/**
	 * Answers from the cached IsFree flags only.
	 */
	public static Set<Integer> getFreeLayerIDs(ONXDBHelper coreDataDB) {
		if (!isCacheFilled) {
			fillCache(coreDataDB);
		}
		Set<Integer> layerIDs = new HashSet<>();
		for (ONXLayer layer : new ArrayList<>(cache.values())) {
			if (layer.isFree()) {
				layerIDs.add(layer.getLayerID());
			}
		}
		return layerIDs;
	}

	/**
	 * Reads BundleLayers directly and never touches the cache, so it neither needs nor triggers
	 * fillCache. DISTINCT collapses a layer that is default-selected in several bundles into one
	 * ID.
	 */
	public static Set<Integer> getDefaultSelectedLayers(ONXDBHelper coreDataDB) {
		Set<Integer> layerIDs = coreDataDB.getCursor("SELECT DISTINCT LayerID FROM BundleLayers WHERE DefaultSelected = ?",
				new String[]{ONXDBUtils.booleanToIntString(true)}, new DatabaseHelper.CursorFill<Set<Integer>>() {
					@Override
					public Set<Integer> FillByCursor(Cursor cur) {
						Set<Integer> selectedIDs = new HashSet<>();
						if (cur.moveToFirst()) {
							do {
								selectedIDs.add(cur.getInt(0));
							} while (cur.moveToNext());
						}
						return selectedIDs;
					}
				});
		return layerIDs;
	}

	public static Set<Integer> getFreeOnlyLayerIDs(ONXDBHelper coreDataDB) {
		if (!isCacheFilled) {
			fillCache(coreDataDB);
		}
		Set<Integer> layerIDs = new HashSet<>();
		for (ONXLayer layer : new ArrayList<>(cache.values())) {
			if (layer.isFreeOnly()) {
				layerIDs.add(layer.getLayerID());
			}
		}
		return layerIDs;
	}

	/**
	 * Uses the user's CustomFavorite, not IsDefaultFavorite; basemaps count only when
	 * basemapsIncluted is true.
	 */
	public static Set<Integer> getFavoriteLayerIDs(ONXDBHelper coreDataDB, boolean basemapsIncluted) {
		if (!isCacheFilled) {
			fillCache(coreDataDB);
		}
		Set<Integer> layerIDs = new HashSet<>();
		for (ONXLayer layer : new ArrayList<>(cache.values())) {
			if (layer.isCustomFavorite() && (!layer.isBasemap() || basemapsIncluted)) {
				layerIDs.add(layer.getLayerID());
			}
		}
		return layerIDs;
	}

	/**
	 * Answers from the cache only, so a row written without going through this class is not seen
	 * until the cache is reloaded.
	 */
	public static boolean exists(int layerID, ONXDBHelper coreDataDB) {
		if (!isCacheFilled) {
			fillCache(coreDataDB);
		}
		return cache.get(layerID) != null;
	}

	/**
	 * Each of the layer's tags is checked together with the group it sits in against the requested
	 * pairs. Any hit adds the layer, and the set keeps a single ID even when several tags hit.
	 */
	public static Set<Integer> getLayerIDsForTags(List<ONXTagUID> tagUIDs, ONXDBHelper coreDataDB) {
		if (!isCacheFilled) {
			fillCache(coreDataDB);
		}

		ICollectionMap<String, ONXTagGroup> tagCache = buildTagCache(tagUIDs);

		Set<Integer> layerIDs = new HashSet<>();
		for (ONXLayer layer : new ArrayList<>(cache.values())) {
			for (ONXTagGroup tagGroup : ONXTagGroup.values()) {
				for (String tag : layer.getTagsByGroup(tagGroup)) {
					if (tagCache.containsValue(tag, tagGroup)) {
						layerIDs.add(layer.getLayerID());
					}
				}
			}
		}

		return layerIDs;
	}

	private static ICollectionMap<String, ONXTagGroup> buildTagCache(List<ONXTagUID> tagUIDs) {
		// Multi-valued map: each requested tag is a key holding the list of groups it was
		// requested under.
		ICollectionMap<String, ONXTagGroup> tagCache = new CollectionMap<>(CollectionMap.MAP_TYPE.HASH_MAP, CollectionMap.COLLECTION_TYPE.LINKED_LIST);
		for (ONXTagUID tagUID : tagUIDs) {
			tagCache.add(tagUID.getTag(), tagUID.getTagGroup());
		}
		return tagCache;
	}

	// region Map Methods
	private static ContentValues getContentValuesForLayer(ONXLayer layer, boolean includeCustomValues) {
		// Builds the full row used for both update and insert; custom columns are added only on
		// request. UserName and Password pass through interStoreHelperSave with the layer's update
		// date and ID, and layerFromCursor passes the same date and ID to interStoreHelperLoad.
		// Type is stored by name and read back with getLayerTypeForName. Tags become NULL when the
		// layer has no DTOs.
		ContentValues cv = new ContentValues();
		cv.put("IsBasemap", layer.isBasemap());
		cv.put("CacheVersionID", layer.getCacheVersionID());
		cv.put("Description", layer.getDesc());
		cv.put("UserName", ONXUtils.interStoreHelperSave(layer.getUserName(), layer.getDateUpdated(), layer.getLayerID(), DatabaseHelper.getContext()));
		cv.put("Password", ONXUtils.interStoreHelperSave(layer.getPassword(), layer.getDateUpdated(), layer.getLayerID(), DatabaseHelper.getContext()));
		cv.put("ServiceName", layer.getServiceName());
		cv.put("ThumbnailLink", layer.getThumbnailLink());
		cv.put("Type", TSLayerEngine.getNameForLayerType(layer.getType()));
		cv.put("URL", layer.getUrl());
		cv.put("IsPublic", ONXDBUtils.booleanToInt(layer.isPublic()));
		cv.put("MinScale", layer.getMinScale());
		cv.put("MaxScale", layer.getMaxScale());
		cv.put("AllowCache", ONXDBUtils.booleanToInt(layer.isAllowCache()));
		cv.put("ShowSublayers", ONXDBUtils.booleanToInt(layer.isShowSublayers()));
		cv.put("DefaultCachedBasemap", layer.isDefaultCachedBasemap());
		cv.put("IsFree", ONXDBUtils.booleanToInt(layer.isFree()));
		cv.put("FreeOnly", ONXDBUtils.booleanToInt(layer.isFreeOnly()));
		cv.put("AttributesFilter", layer.getAttributesFilter());
		cv.put("AttributesOrder", layer.getAttributesOrder());
		cv.put("DefaultSublayer", layer.getDefaultSublayer());
		cv.put("Position", layer.getPosition());
		cv.put("MinTransparency", layer.getMinTransparency());
		cv.put("MaxTransparency", layer.getMaxTransparency());
		cv.put("DefaultTransparency", layer.getDefaultTransparency());
		cv.put("AlternativeURL", layer.getAlternativeURL());
		cv.put("EIMD5", layer.getEIMD5());
		cv.put("DateUpdated", TSFormatHelper.DateFormat.GetISO8601(layer.getDateUpdated()));
		cv.put("LayerID", layer.getLayerID());
		cv.put("RegionUID", layer.getRegionUID());
		//favorite is an additional value and always inserted/updated whenever another value is inserted/updated
		cv.put("IsDefaultFavorite", layer.isDefaultFavorite());
		cv.put("Header", layer.getHeader());
		cv.put("GMU", ONXDBUtils.booleanToInt(layer.isGmu()));
		cv.put("FuseSublayersCache", ONXDBUtils.booleanToInt(layer.isFuseSublayersCache()));
		cv.put("Tags", layer.getTagDtos() == null ? null : ONXDBLayerUtil.convertTagsToDBString(layer.getTagDtos()));
		if (includeCustomValues) {
			addCustomValues(layer, cv);
		}

		return cv;
	}
	// endregion

	// region CustomData Helper Methods
	private static void addCustomValues(ONXLayer layer, ContentValues contentValues) {
		// Writes the three user-chosen columns. Since the object then becomes the cache entry, it
		// also makes sure the layer's tag map is built when tag DTOs exist but tagMapNull reports
		// true.
		contentValues.put("CustomFavorite", ONXDBUtils.booleanToInt(layer.isCustomFavorite()));
		contentValues.put("CustomSelected", ONXDBUtils.booleanToInt(layer.isCustomSelected()));
		contentValues.put("CustomTransparency", layer.getCustomTransparency());

		if (layer.getTagDtos() != null && layer.getTagDtos().size() > 0) {
			if (layer.tagMapNull()) {
				layer.setTagDtos(layer.getTagDtos()); // init tags
			}
		}
	}

	/**
	 * Updates only the three custom columns of an existing row; if the ID has no row, nothing is
	 * inserted. The passed object then becomes the cache entry, replacing any other instance held
	 * for that ID.
	 */
	public static void updateAndSaveCustomValues(ONXLayer layer, ONXDBHelper coreDB) {
		if (!isCacheFilled) {
			fillCache(coreDB);
		}

		ContentValues cv = new ContentValues();
		cv.put("CustomFavorite", ONXDBUtils.booleanToInt(layer.isCustomFavorite()));
		cv.put("CustomSelected", ONXDBUtils.booleanToInt(layer.isCustomSelected()));
		cv.put("CustomTransparency", layer.getCustomTransparency());

		coreDB.update("Layers", cv, "LayerID = ?", new String[]{Integer.toString(layer.getLayerID())});
		cache.put(layer.getLayerID(), layer);
	}
	// endregion

	// region Cache Management
	private static synchronized void fillCache(ONXDBHelper coreDataDB) {
		// The flag is checked again under the class lock, so a caller that waited for the lock
		// sees the load finished by the first caller and skips reloading. Sublayers are attached
		// after all rows are loaded, with one query per layer.
		if (!isCacheFilled) {

			isCacheFilled = loadAndCacheLayers(SQL_QUERY, new String[]{}, coreDataDB);
			for (ONXLayer layer : new ArrayList<>(cache.values())) {
				List<ONXSublayer> sublayers = ONXDBSublayer.getSublayersForLayerID(layer.getLayerID(), coreDataDB);
				layer.setONXSublayers(sublayers);
			}
		}

	}

	/**
	 * Re-reads one row into the cache as a fresh object, then reloads its sublayers. If the row no
	 * longer exists nothing is put; any older entry stays and still gets its sublayers re-read.
	 */
	private static synchronized void resetCacheForLayer(ONXDBHelper coreDataDB, int layerID) {

		String[] params = {String.valueOf(layerID)};
		loadAndCacheLayers(SQL_QUERY_SINGLE_LAYER, params, coreDataDB);
		ONXLayer layer = cache.get(layerID);
		if (layer != null) {
			List<ONXSublayer> sublayers = ONXDBSublayer.getSublayersForLayerID(layer.getLayerID(), coreDataDB);
			layer.setONXSublayers(sublayers);
		}
	}

	/**
	 * Puts every returned row into the cache, replacing entries with the same ID; it never removes
	 * entries. Returns true only when at least one row came back.
	 */
	private static boolean loadAndCacheLayers(String query, String[] params, ONXDBHelper coreDataDB) {
		boolean result = coreDataDB.getCursor(query, params, new DatabaseHelper.CursorFill<Boolean>() {
			@Override
			public Boolean FillByCursor(Cursor cursor) {
				boolean isFilled = false;
				if(cursor.moveToFirst()) {
					isFilled = true;
					do {
						ONXLayer tempLayer = layerFromCursor(cursor);
						cache.put(tempLayer.getLayerID(), tempLayer);
					} while(cursor.moveToNext());
				}
				return isFilled;
			}
		});
		return result;
	}
	// endregion

	private static ONXLayer layerFromCursor(Cursor cursor) {
		// Reads columns by position in SQL_QUERY order. Nullable text columns are checked with
		// isNull before reading. DateUpdated is parsed before UserName and Password because their
		// load step takes the parsed date. The custom setters are called with a null helper and
		// false, the same arguments the update path uses when it copies old values.
		ONXLayer layer = new ONXLayer();
		int columnNumber = 0;
		layer.setLayerID(cursor.getInt(columnNumber++));
		layer.setBasemap(ONXDBUtils.intToBoolean(cursor.getInt(columnNumber++)));
		layer.setCacheVersionID(cursor.getInt(columnNumber++));
		layer.setDesc(cursor.isNull(columnNumber) ? null : cursor.getString(columnNumber));
		columnNumber++;
		layer.setDateUpdated(TSFormatHelper.DateFormat.GetISO8601(cursor.getString(columnNumber++)));
		layer.setUserName(ONXUtils.interStoreHelperLoad(cursor.isNull(columnNumber) ? null : cursor.getString(columnNumber), layer.getDateUpdated(), layer.getLayerID(), DatabaseHelper.getContext()));
		columnNumber++;
		layer.setPassword(ONXUtils.interStoreHelperLoad(cursor.isNull(columnNumber) ? null : cursor.getString(columnNumber), layer.getDateUpdated(), layer.getLayerID(), DatabaseHelper.getContext()));
		columnNumber++;
		layer.setServiceName(cursor.isNull(columnNumber) ? null : cursor.getString(columnNumber));
		columnNumber++;
		layer.setThumbnailLink(cursor.isNull(columnNumber) ? null : cursor.getString(columnNumber));
		columnNumber++;
		layer.setType(TSLayerEngine.getLayerTypeForName(cursor.getString(columnNumber++)));
		layer.setUrl(cursor.isNull(columnNumber) ? null : cursor.getString(columnNumber));
		columnNumber++;
		layer.setPublic(ONXDBUtils.intToBoolean(cursor.getInt(columnNumber++)));
		layer.setMinScale(cursor.getDouble(columnNumber++));
		layer.setMaxScale(cursor.getDouble(columnNumber++));
		layer.setAllowCache(ONXDBUtils.intToBoolean(cursor.getInt(columnNumber++)));
		layer.setShowSublayers(ONXDBUtils.intToBoolean(cursor.getInt(columnNumber++)));
		layer.setDefaultCachedBasemap(ONXDBUtils.intToBoolean(cursor.getInt(columnNumber++)));
		layer.setFree(ONXDBUtils.intToBoolean(cursor.getInt(columnNumber++)));
		layer.setFreeOnly(ONXDBUtils.intToBoolean(cursor.getInt(columnNumber++)));
		layer.setAttributesFilter(cursor.isNull(columnNumber) ? null : cursor.getString(columnNumber));
		columnNumber++;
		layer.setAttributesOrder(cursor.isNull(columnNumber) ? null : cursor.getString(columnNumber));
		columnNumber++;
		layer.setDefaultSublayer(cursor.isNull(columnNumber) ? null : cursor.getString(columnNumber));
		columnNumber++;
		layer.setPosition(cursor.getInt(columnNumber++));
		layer.setMinTransparency(cursor.getDouble(columnNumber++));
		layer.setMaxTransparency(cursor.getDouble(columnNumber++));
		layer.setDefaultTransparency(cursor.getDouble(columnNumber++));
		layer.setAlternativeURL(cursor.isNull(columnNumber) ? null : cursor.getString(columnNumber));
		columnNumber++;
		layer.setEIMD5(cursor.isNull(columnNumber) ? null : cursor.getString(columnNumber));
		columnNumber++;
		// RegionUID stays null rather than 0 when the column is NULL, and getLayerIDsWithRegionIDs
		// relies on that to spot layers without a region.
		layer.setRegionUID(cursor.isNull(columnNumber) ? null : cursor.getInt(columnNumber));
		columnNumber++;
		layer.setDefaultFavorite(ONXDBUtils.intToBoolean(cursor.getInt(columnNumber++)));
		layer.setCustomFavorite(ONXDBUtils.intToBoolean(cursor.getInt(columnNumber++)), (ONXDBHelper) null, false);
		layer.setCustomSelected(ONXDBUtils.intToBoolean(cursor.getInt(columnNumber++)), (ONXDBHelper) null, false);
		layer.setCustomTransparency(cursor.getDouble(columnNumber++), (ONXDBHelper) null, false);
		layer.setHeader(cursor.isNull(columnNumber) ? null : cursor.getString(columnNumber));
		columnNumber++;
		layer.setGmu(ONXDBUtils.intToBoolean(cursor.getInt(columnNumber++)));
		layer.setFuseSublayersCache(ONXDBUtils.intToBoolean(cursor.getInt(columnNumber++)));
		// A NULL Tags column gives the layer null DTOs, matching how getContentValuesForLayer
		// writes a layer without tags.
		layer.setTagDtos(cursor.isNull(columnNumber) ? null : ONXDBLayerUtil.getTagsFromDBString(cursor.getString(columnNumber)));

		return layer;
	}

	/**
	 * Deletes non-basemap layers that no bundle references, from both the rows and the cache. It
	 * also calls removeSublayerFromCache for each ID because deleteLayerByID only deletes
	 * Sublayers rows. It works from the database query, so it does not fill the cache first;
	 * removing an uncached ID from the map does nothing.
	 */
	static void deleteOrphanLayers(ONXDBHelper coreDB) {
		List<Integer> unusedLayers = coreDB.getCursor(SQL_QUERY_UNUSED_LAYERS, new String[0], new DatabaseHelper.CursorFill<List<Integer>>() {
			@Override
			public List<Integer> FillByCursor(Cursor cursor) {
				List<Integer> layerIDs = new ArrayList<>();
				if(cursor.moveToFirst()) {
					do {
						int id = cursor.getInt(0);
						layerIDs.add(id);
					} while(cursor.moveToNext());
				}
				return layerIDs;
			}
		});

		for(int tempLayerID : unusedLayers) {
			deleteLayerByID(tempLayerID, coreDB);
			ONXDBSublayer.removeSublayerFromCache(tempLayerID);
		}
	}
}
