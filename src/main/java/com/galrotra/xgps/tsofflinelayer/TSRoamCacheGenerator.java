/*
 * Adapts the shared TSCacheGenerator to this app's user defaults, UI delegate, activity and crash
 * reporting. A static initializer installs a placeholder instance as cacheGenerator, and when a
 * second instance is created, onCreateSetStaticInstance copies the placeholder's layer views,
 * grid, action type and cache history into it and takes its place.
 */
package com.galrotra.xgps.tsofflinelayer;

import android.content.Intent;

import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGenerator;
import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGeneratorDelegate;
import com.briritia.neotreksgrid.tsofflinelayer.TSCacheGenerator;
import com.galrotra.hockeyapp.HockeyAppHelper;
import com.galrotra.xgps.ONXUIService;

import galrotra.xgps.XgpsActivity;

public class TSRoamCacheGenerator extends TSCacheGenerator {



    /**
     * Runs on first use of this class, so GetICacheGeneratorInstance returns a roam generator even
     * before onCreateSetStaticInstance has run.
     */
    static
    {
        cacheGenerator = new TSRoamCacheGenerator();
    }

    public static synchronized ITSCacheGenerator GetICacheGeneratorInstance() {
        return TSCacheGenerator.GetICacheGeneratorInstance();
    }

    /**
     * Gets user id from the user's defaults
     * @return User id or -1 if none is stored.
     */
    @Override
    protected int getCurrentUserId()
    {
        UserDefaults defaults = UserDefaults.getInstance(getApplicationContext());
        return defaults.getInt("UserIDKey", -1);
    }

    @Override
    protected void onPauseCachingAndProgress()
    {
    }

    @Override
    protected ITSCacheGeneratorDelegate getDelegate()
    {
        return ONXUIService.getInstance().getCacheGeneratorDelegate();
    }

    @Override
    protected void onCreateSetStaticInstance()
    {
        // Skipped when this instance is already the shared one, so repeated calls keep its state.
        if (cacheGenerator != this) {

            TSRoamCacheGenerator cg = (TSRoamCacheGenerator)cacheGenerator;
            initialize(cg.layerViews, cg.grid, cg.actionType, cg.cacheHistory);

            cacheGenerator = this;
        }
    }

    @Override
    protected Intent getNotificationTargetIntent()
    {
        return new Intent(this, XgpsActivity.class);
    }

    @Override
    protected void prepareAndRunAudit()
    {
    }

    @Override
    protected void sendCrashImmediately(String nativeStackTrace)
    {
        HockeyAppHelper.sendCrashImmediately(getApplicationContext(), nativeStackTrace, null, 300, true);
    }
}
