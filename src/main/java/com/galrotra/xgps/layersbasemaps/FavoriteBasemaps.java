/*
 * Keeps a process-wide set of up to three favorite basemap ids, loaded from and written back to
 * user defaults under the "FavoriteBasemaps" key. Empty slots hold -1, and only ids above zero are
 * turned into layers. Callers add, remove and query ids, and every change that reaches
 * saveFavorites persists the whole array and records an analytics event. getFavoriteBasemaps loads
 * the stored ids as layers from the database and orders them by the saved list sort when one
 * exists.
 */
package com.galrotra.xgps.layersbasemaps;

import android.content.Context;

import com.welmelio.sdk.Welmelio;
import com.briritia.neotreksgrid.UserDefaults;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBSortList;
import com.galrotra.coredata.layer.ONXBasemapsRequest;
import com.galrotra.coredata.layer.ONXLayer;
import com.galrotra.coredata.sortlists.ONXSortList;
import com.galrotra.coredata.sortlists.ONXSortListType;

import java.util.ArrayList;
import java.util.List;

/**
 * Model class containing favorite base maps.
 * Also gets the user/device defaults.
 */
// NOTE favorite basemap ids > 0
public class FavoriteBasemaps {

    private final int FAVORITES_LIMIT = 3;
    /**
     * Created lazily by getInstance, which keeps the context from the first call and ignores the
     * contexts passed by later callers.
     */
    private static FavoriteBasemaps instance = null;
    private Context context = null;
    /**
     * Always of length FAVORITES_LIMIT, and its slots keep insertion order because addFavorite
     * fills the first -1 slot.
     */
    private int favoriteIds[];

    private FavoriteBasemaps(Context context) {
        this.context = context;
        initialize();
    }

    public static synchronized FavoriteBasemaps getInstance(Context context) {
        if (instance == null) {
            instance = new FavoriteBasemaps(context);
        }
        return instance;
    }

    private void initialize() {
        // Grab the user defaults.
        UserDefaults userDefaults = UserDefaults.getInstance(context);
        int[] defaultFavorites = userDefaults.getInts("FavoriteBasemaps");

        // Copy the contents into the array.
        this.favoriteIds = new int[FAVORITES_LIMIT];
        // Stored values fill the slots from the front, and the remaining slots get -1, so a stored
        // [7] gives [7, -1, -1].
        for (int i = 0; i < defaultFavorites.length; i++) {
            this.favoriteIds[i] = defaultFavorites[i];
        }

        // If there are no defaults or if there were less than 3, init array with -1s.
        if (defaultFavorites.length < FAVORITES_LIMIT) {
            for (int i = defaultFavorites.length; i < FAVORITES_LIMIT; i++) {
                this.favoriteIds[i] = -1;
            }
        }

    }

    private void saveFavorites() {
        UserDefaults userDefaults = UserDefaults.getInstance(context);
        // Writes all three slots, including the -1 markers, so the stored array keeps its fixed
        // length.
        userDefaults.setInts("FavoriteBasemaps", favoriteIds);

        Welmelio.getInstance().trackEvent("Changed Quick Basemap");
    }

    /**
     * Returns true when the id is already present or has just been placed in a free slot, and
     * false when all three slots are taken; only placing the id saves. Passing -1 matches an empty
     * slot, so it returns true and stores nothing.
     */
    public boolean addFavorite(int favoriteId) {
        boolean doesContain = checkDuplicate(favoriteId);
        if (doesContain) {
            return true;
        }

        for (int i = 0; i < favoriteIds.length; i++) {
            if (favoriteIds[i] == -1) {
                favoriteIds[i] = favoriteId;
                saveFavorites();
                return true;
            }
        }
        return false;
    }

    private boolean checkDuplicate(int favoriteId) {
        for (int i = 0; i < favoriteIds.length; i++) {
            if (favoriteId == favoriteIds[i]) {
                return true;
            }
        }
        return false;
    }

    public boolean containsBasemap(int favoriteId) {
        for (int i = 0; i < favoriteIds.length; i++) {
            if (favoriteIds[i] == favoriteId) {
                return true;
            }
        }
        return false;
    }

    public List<ONXLayer> getFavoriteBasemaps() {
        ONXBasemapsRequest basemapsRequest = new ONXBasemapsRequest(UserDefaults.getInstance(context).getInt("UserIDKey", -1));
        List<ONXLayer> basemaps = new ArrayList<>();
        for (int i = 0; i < FAVORITES_LIMIT; i++) {
            // Skips -1 markers and any other id that is zero or below.
            if (favoriteIds[i] > 0) {
                basemaps.add(basemapsRequest.getFromDB(favoriteIds[i], context));
            }
        }

        // When no list sort is stored, the layers stay in slot order.
        ONXSortList sortList = ONXDBSortList.getSortList(ONXSortListType.ONXSortListTypeListSort, ONXDBHelper.getInstance());
        if(sortList != null) {
            sortList.sortLayers(basemaps);
        }

        return basemaps;
    }

    /**
     * Clears every slot holding the id, and saves even when no slot matched.
     */
    public void removeFavorite(int favoriteId) {
        for (int i = 0; i < FAVORITES_LIMIT; i++) {
            if (favoriteIds[i] == favoriteId) {
                favoriteIds[i] = -1;
            }
        }
        saveFavorites();
    }

    public boolean favoritesEmpty() {
        for (int i = 0; i < favoriteIds.length; i++) {
            if (favoriteIds[i] != -1) {
                return false;
            }
        }
        return true;
    }

    public int getFavoritesLimit() {
        return FAVORITES_LIMIT;
    }

}
