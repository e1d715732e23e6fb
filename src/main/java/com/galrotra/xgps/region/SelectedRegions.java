package com.galrotra.xgps.region;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.briritia.neotreksgrid.UserDefaults;
import com.galrotra.coredata.access.ONXAccess;
import com.galrotra.coredata.access.ONXProductAccess;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBProduct;
import com.galrotra.coredata.products.ONXProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton holding up to SELECTABLE_REGIONS region IDs in fixed slots, with -1 marking an empty
 * slot. It is persisted under "SelectedRegions".
 */
public class SelectedRegions {
    private final int SELECTABLE_REGIONS = 5;

    private Context context;

    private int[] regionIDs;

    private static SelectedRegions instance;

    private SelectedRegions(Context context) {
        this.context = context;

        initialize();
    }

    /**
     * Only the first call's context is kept; contexts passed on later calls are ignored.
     */
    public static synchronized SelectedRegions getInstance(Context context) {
        if (instance == null)
            instance = new SelectedRegions(context);

        return instance;
    }

    private void initialize() {
        // Stored IDs fill the first slots and the rest become -1. For example, stored [12, 40]
        // gives [12, 40, -1, -1, -1].
        int[] storedIDs = UserDefaults.getInstance(context).getInts("SelectedRegions");
        regionIDs = new int[SELECTABLE_REGIONS];
        for (int i = 0; i < storedIDs.length; i++) {
            regionIDs[i] = storedIDs[i];
        }
        if (storedIDs.length < SELECTABLE_REGIONS) {
            for (int i = storedIDs.length; i < SELECTABLE_REGIONS; i++) {
                regionIDs[i] = -1;
            }
        }
    }

    /**
     * Adds a region if there is an avaialble slot
     * @param regionID
     * @return the success of the operation
     */
    public boolean addRegion(int regionID) {
        // Check duplicates:
        boolean isDuplicate = checkDuplicate(regionID);

        // If not a duplicate, find an avaialble slot
        if (!isDuplicate) {
            // Takes the first free slot. Slots are never compacted, so a hole left by removeRegion
            // is filled by the next add.
            for (int i = 0; i < regionIDs.length; i++) {
                if (regionIDs[i] == -1) {
                    regionIDs[i] = regionID;
                    saveRegions();
                    return true;
                }
            }
            // All five slots hold other IDs.
            return false;
        } else {
            // A duplicate counts as success, and nothing is saved.
            return true;
        }
    }

    /**
     * If the plain add fails because the slots are full, this makes room using the given access.
     */
    public boolean addRegion(int regionID, ONXAccess access) {
        // If successful, return
        boolean addSuccess = addRegion(regionID);
        if (addSuccess) return true;


        // Check duplicates (second time for good measure):
        boolean isDuplicate = checkDuplicate(regionID);
        if (isDuplicate) return true;

        /*
        * From this point on, we know the following:
        * Region is not a duplicate
        * Not enough open slots to add the region
        */


        /* Start finding regions under access */
        List<ONXProductAccess> productsAccess = access.getProductsAccess();
        List<Integer> associatedRegionIDs = new ArrayList<>();
        for (ONXProductAccess productAccess : productsAccess ) {
            ONXProduct product = ONXDBProduct.getProductWithProductID(productAccess.getProductID(), ONXDBHelper.getInstance());
            // Collects the region UID of every product in the access.
            associatedRegionIDs.add(product.getRegionUID());
        }
        // Find a slot whose region is not covered by the access
        for (int i = 0; i < regionIDs.length; i++) {
            if (!associatedRegionIDs.contains(regionIDs[i])) {
                // Replace the current set region
                ArrayList<Integer> removeRegions = new ArrayList<>();
                removeRegions.add(regionIDs[i]);
                // Only the replaced ID is broadcast, with RegionAdded false; the new ID is not
                // broadcast here.
                sendRegionsChangedBroadcast(removeRegions, false);
                regionIDs[i] = regionID;
                saveRegions();
                return true;
            }
        }
        /* End finding regions under access */

        /* At this point we know that:
        * - Selected regions all have regions associated
        * - All slots are taken up
        */

        // Find the access that expires soonest
        ONXProductAccess shortestAccess = productsAccess.get(0);
        for (ONXProductAccess productAccess : productsAccess) {
            // Only a strictly earlier date wins, so on ties the first access is kept.
            if (productAccess.getExpirationDate().compareTo(shortestAccess.getExpirationDate()) < 0) {
                shortestAccess = productAccess;
            }
        }

        // "Replace" that slot with regionID
        for (int i = 0; i < regionIDs.length; i++) {
            if (regionIDs[i] == ONXDBProduct.getProductWithProductID(shortestAccess.getProductID(), ONXDBHelper.getInstance()).getRegionUID()) {
                ArrayList<Integer> removeRegions = new ArrayList<>();
                removeRegions.add(regionIDs[i]);
                sendRegionsChangedBroadcast(removeRegions, false);
                regionIDs[i] = regionID;
                saveRegions();
                return true;
            }
        }


        // No slot holds the chosen access's region.
        return false;
    }

    private void sendRegionsChangedBroadcast(ArrayList<Integer> regionIDs, boolean adddRegion) {
        Intent regionsChanged = new Intent("RegionChanged");
        regionsChanged.putExtra("RegionIDs", regionIDs);
        regionsChanged.putExtra("RegionAdded", adddRegion);
        LocalBroadcastManager.getInstance(context).sendBroadcast(regionsChanged);
    }

    /**
     * Also matches -1, so checkDuplicate(-1) is true whenever a slot is free.
     */
    private boolean checkDuplicate(int regionID) {
        // Check duplicates:
        boolean isDuplicate = false;
        for (int i = 0; i < regionIDs.length; i++) {
            if (regionID == regionIDs[i]) {
                isDuplicate = true;
                break;
            }
        }
        return isDuplicate;
    }

    /**
     * Clears only the first matching slot, then saves.
     */
    public boolean removeRegion(int regionID) {
        for (int i = 0; i < regionIDs.length; i++) {
            if (regionIDs[i] == regionID) {
                regionIDs[i] = -1;
                saveRegions();
                return true;
            }
        }
        return false;
    }

    public int[] getRegionIDs() {
        // Returns the live array, so a caller writing to it changes the selection without saving.
        return regionIDs;
    }

    private void saveRegions() {
        UserDefaults.getInstance(context).setInts("SelectedRegions", regionIDs);
    }

    public boolean regionsEmpty() {
        for(int i = 0; i < regionIDs.length; i++) {
            if (regionIDs[i] != -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when every slot holds an ID other than -1.
     */
    public boolean regionsFull() {
        int counter = 0;
        for(int i = 0; i < regionIDs.length; i++) {
            if (regionIDs[i] != -1) {
                ++counter;
            }
        }
        return counter == SELECTABLE_REGIONS;
    }

    /**
     * Changes memory only. The stored list changes at the next saveRegions call.
     */
    public void clearAllRegions() {
        for (int i = 0; i < regionIDs.length; i++) {
            regionIDs[i] = -1;
        }
    }

    public int getMaxRegions() {
        return SELECTABLE_REGIONS;
    }
}
