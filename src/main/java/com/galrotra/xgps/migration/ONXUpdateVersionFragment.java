/*
 * Upgrades data left by the previous application version: it can first seed test data, then runs
 * NTUpdate's database migration on a worker thread, then converts map tiles through the
 * TSRoamCacheGenerator service, and finally hands the resolved user to the host activity. NTUpdate
 * calls back into this fragment as its listener to fetch the ICD, user and access data, to store
 * defaults and to report checkpoints. Those requests are sent synchronously, and
 * coreDataRequestFinished copies each response into a field that the caller reads right after send
 * returns. Both phases drive one progress bar, and UI work is posted to the UI thread because
 * callbacks can arrive on background threads.
 */
package com.galrotra.xgps.migration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.esri.core.geometry.Envelope;
import com.briritia.neotreksgrid.TSCacheAction;
import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGenerator;
import com.briritia.neotreksgrid.tsofflinelayer.ITSCacheGeneratorDelegate;
import com.briritia.neotreksgrid.tsofflinelayer.TSCacheHistory;
import com.briritia.neotreksgrid.utilities.INTUpdateListener;
import com.briritia.neotreksgrid.utilities.NTUpdate;
import com.briritia.utils.Log;
import com.galrotra.coredata.ONXConnector;
import com.galrotra.coredata.ONXResponseStatus;
import com.galrotra.coredata.access.ONXAccessRequest;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBUser;
import com.galrotra.coredata.icd.ONXICDRequest;
import com.galrotra.coredata.objects.ONXRequest;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.objects.ONXResponse;
import com.galrotra.coredata.user.ONXDeviceLoginRequest;
import com.galrotra.coredata.user.ONXUser;
import com.galrotra.coredata.user.ONXUserRequest;
import com.galrotra.coredata.utils.FileUtils;
import com.galrotra.xgps.ONXUIService;
import com.galrotra.xgps.dialogs.ConversionDecisionDialog;
import com.galrotra.xgps.dialogs.MessageDialogFragment;
import com.galrotra.xgps.tsofflinelayer.TSRoamCacheGenerator;
import com.galrotra.xgps.utils.UserUniquePreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import briritia.com.coredatasecuritylibrary.SecurityUtils;

import galrotra.xgps.R;

public class ONXUpdateVersionFragment extends Fragment implements ONXRequestDelegate, INTUpdateListener, ITSCacheGeneratorDelegate,
        MessageDialogFragment.MessageDialogListener, ConversionDecisionDialog.ConversionDecisionInteractionListener {
    private static final String TAG = "ONXUpdateVersion";

    /**
     * Host activity, cast in onAttach and cleared in onDetach; migrationFinished reports the
     * resulting user through it.
     */
    private OnUpdateVersionFragmentInteractionListener interactionListener;

    /**
     * Shared by both phases: migration checkpoints set it in eighths, and tile conversion sets it
     * from the generator's fractional progress.
     */
    private ProgressBar loading;
    /**
     * Hidden until convertTiles shows it; during tile conversion it opens the pause/abandon
     * dialog.
     */
    private Button cancelButton;
    private TextView titleLabel;

    /**
     * Either passed in through setUser or, if still null when migrationFinished runs, loaded from
     * the database using the stored user ID.
     */
    private ONXUser user;
    /**
     * These response fields are written only by coreDataRequestFinished, and they are read by the
     * synchronous request methods straight after send.
     */
    private ONXResponse userResponse;
    private ONXResponse accessResponse;

    private ONXResponse icdResponse;
    /**
     * The bundled ICD fallback uses these three values: the date text names the asset file and,
     * together with the version, builds the input for decrypting the stored key.
     */
    private static final String LOCAL_ICD_DATE_TEXT = "2015_11_12";
    private static final int LOCAL_ICD_VERSION = 180;
    private static final String LOCAL_ICD_KEY = "KTgcR1qyFsAH1p9+bY0BD4HI0do+xXTfeDffv3jsAvDuMQOXvGXhf8vYpe7vAnVG";

    /**
     * Created in onCreateView; both the migration thread and the tile-conversion callbacks use
     * this same instance.
     */
    private NTUpdate update;

    /**
     * Built once on the first tile conversion and reused if convertTiles runs again.
     */
    private Intent cacheService;
    /**
     * Read only in onCreateView, so it must be set before the view is created.
     */
    private boolean shouldCreateTestData;


    /**
     * Asset archives and preset values used to seed a known data set for migration testing; the
     * user, bundle and map-extent values are written into UserDefaults after both archives have
     * been copied.
     */
    private static final String MIGRATION_TEST2_ASSETS_FILENAME_LOCAL = "migration_test2_localdata.zip";
    private static final String MIGRATION_TEST2_ASSETS_FILENAME_SD = "migration_test2_sdcard.zip";
    private static final int MIGRATION_TEST2_DEFAULT_BUNDLE_ID = 17;
    private static final int MIGRATION_TEST2_DATA_USERID = 128209;

    private static final float MIGRATION_TEST2_LASTMAP_MIN_X = -1.2716609E07F;
    private static final float MIGRATION_TEST2_LASTMAP_MAX_X = -1.266793E07F;
    private static final float MIGRATION_TEST2_LASTMAP_MIN_Y = 5.905494E06F;
    private static final float MIGRATION_TEST2_LASTMAP_MAX_Y = 5.934967E06F;
    /**
     * Static counter of finished unzips; each listener call in createMigrationTestData fires once
     * this count reaches 2, when both archives are done.
     */
    private static int testDataProgress;


    public ONXUpdateVersionFragment() {
    }

    /**
     * Attaches an empty arguments bundle; no arguments are read back anywhere in this class.
     */
    public static ONXUpdateVersionFragment newInstance() {
        ONXUpdateVersionFragment fragment = new ONXUpdateVersionFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public void setShouldCreateTestData(boolean value) {
        shouldCreateTestData = value;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view starts at the first step label; updateCheckpointReached then moves it through
        // later labels as checkpoints arrive.
        View rootLayout = inflater.inflate(R.layout.fragment_onxupdate_version, container, false);
        loading = (ProgressBar) rootLayout.findViewById(R.id.update_version_loading);
        loading.getProgressDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.app_theme_color), android.graphics.PorterDuff.Mode.MULTIPLY);
        titleLabel = (TextView) rootLayout.findViewById(R.id.update_version_text);
        titleLabel.setText("Creating Database");
        cancelButton = (Button) rootLayout.findViewById(R.id.update_version_cancel);

        update = new NTUpdate();
        // Migration runs off the UI thread because NTUpdate issues synchronous network requests
        // through the listener methods below.
        final Thread migrationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                update.startMigration(ONXUpdateVersionFragment.this, getActivity());
            }
        });

        // With test data, migration waits until seeding reports completion and the flag is stored;
        // otherwise, in order, it migrates, converts pending tiles, or finishes at once.
        if (shouldCreateTestData) {
            createMigrationTestData(getActivity(), new IMigrationTestListener() {
                @Override
                public void testDataCreated() {
                    // This flag makes canCreateMigrationTestData return false from now on, so the
                    // data is seeded at most once.
                    UserDefaults.getInstance(getContext()).setBoolean("MIGRATION_TEST_DATA_CREATED", true);
                    migrationThread.start();
                }
            });
        } else {
            if (update.requiresMigration(getActivity())) {
                migrationThread.start();
            } else if (update.requireTilesConversion(getContext())) {
                convertTiles();
            } else
                migrationFinished();
        }
        return rootLayout;
    }

    /**
     * Returns true until the test-data flag has been stored by onCreateView's completion callback.
     */
    public static boolean canCreateMigrationTestData(Context context) {
        return !UserDefaults.getInstance(context).getBoolean("MIGRATION_TEST_DATA_CREATED");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try
        {
            // The host must implement the listener; any other activity fails here with a message
            // naming it.
            interactionListener = (OnUpdateVersionFragmentInteractionListener) activity;
            // Locking orientation keeps the activity from being recreated by rotation while
            // migration or conversion is running.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must implement OnUpdateVersionFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        interactionListener = null;
    }

    /**
     * Copies one asset file to targetDirectory under its own name and returns that full path. Both
     * streams are closed in finally, even when the copy throws; if the asset cannot be opened, no
     * output file is created and the IOException propagates.
     */
    private static String copyAssetsToDirectory(final String assetsFileName, final File targetDirectory, final Context context) throws IOException {
        InputStream assetStream = null;
        FileOutputStream outputStream = null;
        String targetFileName;

        try {
            targetFileName = targetDirectory + "/" + assetsFileName;

            assetStream = context.getAssets().open(assetsFileName);
            outputStream = new FileOutputStream(targetFileName);
            FileUtils.copyFile(assetStream, outputStream);

        } finally {
            if (assetStream != null)
                assetStream.close();
            if (outputStream != null)
                outputStream.close();
        }
        return targetFileName;
    }

    /**
     * Copies both test archives out of the assets, unzips each in its directory, deletes each
     * copied archive once it has been unzipped, and calls the listener when the second unzip
     * finishes. If any step throws, the error is logged and the listener is called at once, so
     * migration still goes ahead but the preset defaults are never written.
     */
    public static void createMigrationTestData(final Context context, final IMigrationTestListener listener) {
        final String packageName = context.getPackageName();
        final String homeDirectory = "/data/data/" + packageName;
        final String sdcardDirectory = "/sdcard/Android/data/" + packageName;

        // The counter is reset here because it is static and keeps its value across calls.
        testDataProgress = 0;

        try {

            final String localDataFile = copyAssetsToDirectory(MIGRATION_TEST2_ASSETS_FILENAME_LOCAL, new File(homeDirectory), context);
            final String sdCardDataFile = copyAssetsToDirectory(MIGRATION_TEST2_ASSETS_FILENAME_SD, new File(sdcardDirectory), context);

            final UnZipper unZipperLocalData = new UnZipper(MIGRATION_TEST2_ASSETS_FILENAME_LOCAL, homeDirectory, homeDirectory, new UnZipper.IUnzipListener() {
                @Override
                public void onUnzipComplete(String zipFilePath) {
                    new File(localDataFile).delete();
                    testDataProgress++;
                    if (testDataProgress == 2) {
                        listener.testDataCreated();
                    }
                }
            });

            unZipperLocalData.unzip();

            final UnZipper unZipperSDCardData = new UnZipper(MIGRATION_TEST2_ASSETS_FILENAME_SD, sdcardDirectory, sdcardDirectory, new UnZipper.IUnzipListener() {
                @Override
                public void onUnzipComplete(String zipFilePath) {
                    new File(sdCardDataFile).delete();
                    testDataProgress++;
                    if (testDataProgress == 2) {
                        listener.testDataCreated();
                    }
                }
            });

            unZipperSDCardData.unzip();

        } catch (Exception ex) {
            Log.e(TAG, "Fail: " + ex.getMessage());
            listener.testDataCreated();
            return;
        }

        // Reached only when both copies succeeded and both unzips were started; these keys give
        // the test migration its user, bundle and last map extent.
        UserDefaults.getInstance(context).setInt("kTSSettingsCurrentUserID", MIGRATION_TEST2_DATA_USERID);
        UserDefaults.getInstance(context).setInt("kTSSelectedBundle", MIGRATION_TEST2_DEFAULT_BUNDLE_ID);
        UserDefaults.getInstance(context).setFloat("kTSLastMapMinX", MIGRATION_TEST2_LASTMAP_MIN_X);
        UserDefaults.getInstance(context).setFloat("kTSLastMapMaxX", MIGRATION_TEST2_LASTMAP_MAX_X);
        UserDefaults.getInstance(context).setFloat("kTSLastMapMinY", MIGRATION_TEST2_LASTMAP_MIN_Y);
        UserDefaults.getInstance(context).setFloat("kTSLastMapMaxY", MIGRATION_TEST2_LASTMAP_MAX_Y);
    }

    /**
     * Returns the shared generator instance; convertTiles, the dialog handler and
     * cacheGeneratorServiceStarted all work on it.
     */
    public ITSCacheGenerator getTSCacheGenerator() {
        return TSRoamCacheGenerator.GetICacheGeneratorInstance();
    }

    private void convertTiles() {
        // The delegate is registered before the service starts, so the generator's progress and
        // slicing callbacks come back to this fragment.
        ONXUIService.getInstance().setCacheGeneratorDelegate(this);
        // Set up for slicing tiles, with no extent, no target and an empty history; the service is
        // started after this setup.
        getTSCacheGenerator().initialize(null, null, TSCacheAction.TSCacheActionSliceAndDiceTiles, new TSCacheHistory[0]);
        if(cacheService == null)
            cacheService = new Intent(getActivity(), TSRoamCacheGenerator.class);
        getActivity().startService(cacheService);
        loading.setProgress(0);

        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Key 1 is passed to the dialog; the result comes back through
                // onConversionDecisionDialogResult.
                ConversionDecisionDialog fragment = ConversionDecisionDialog.newInstance(1);
                fragment.show(getChildFragmentManager(), "CancelConversion");
            }
        });
        titleLabel.setText(R.string.update_application_converting_tiles);
    }

    @Override
    public void onConversionDecisionDialogResult(Integer dialogTagKey, ConversionDecisionDialog.ConversionDecision decision) {

        ITSCacheGenerator generator = getTSCacheGenerator();
        // Pause keeps kTilesNeedConversion set to true so that a later launch converts again;
        // Abandon deletes the old cache and clears the flag. In both cases a running generator is
        // cancelled, and then the migration finishes.
        switch (decision)
        {
            case Pause:
                update.tilesConversionCanceled(getActivity());
                UserDefaults.getInstance(getActivity()).setBoolean("kTilesNeedConversion",true);
                if (generator != null && generator.isInProgress()) {
                    generator.cancel();
                }
                migrationFinished();
                break;
            case Abandon:
                update.deleteHunt2Cache(getActivity());
                UserDefaults.getInstance(getActivity()).setBoolean("kTilesNeedConversion",false);
                if (generator != null && generator.isInProgress()) {
                    generator.cancel();
                }
                migrationFinished();
                break;
        }
    }

    public void setUser(ONXUser user) {
        this.user = user;
    }

    @Override
    public String getMainMarkupName() {
        return getString(R.string.main_markup_name);
    }

    /**
     * The global basemap key is written in every case; the per-user preference is written only
     * while the fragment still has an activity.
     */
    @Override
    public void setDefaultBasemap(int userID, int layerID) {
        UserDefaults.getInstance(getActivity()).setInt("BasemapIDKey",layerID);

        Activity activity = getActivity();
        if (activity != null) {
            UserUniquePreferences preferences = new UserUniquePreferences(getActivity(), userID);
            preferences.setSelectedBasemap(layerID);
        }
    }

    @Override
    public void setDefaultEnvelope(Envelope mapExtent) {
        UserDefaults userDefaults = UserDefaults.getInstance(getActivity());
        userDefaults.setBoolean("MigrationEnvelopeExists",true);
        // The keys and values are written in the same order, with min X, min Y, max X, max Y
        // paired up; the envelope's doubles are narrowed to float.
        userDefaults.setFloats(new String[]{"kTSLastMapMinX", "kTSLastMapMinY", "kTSLastMapMaxX", "kTSLastMapMaxY"},
                new float[]{(float)mapExtent.getXMin(), (float)mapExtent.getYMin(), (float)mapExtent.getXMax(), (float)mapExtent.getYMax()});
    }

    @Override
    public ONXDBHelper getCoreDB() {
        return ONXDBHelper.getInstance();
    }

    @Override
    public void setDefaultRegionUID(Integer regionUID) {
        // The second flag marks that this region came from migration.
        UserDefaults userDefaults = UserDefaults.getInstance(getActivity());
        userDefaults.setInt("DefaultRegion", regionUID);
        UserDefaults.getInstance(getActivity()).setBoolean("PostMigrationRegion", true);

    }

    @Override
    public void updateFailedTooManyTimes(final NTUpdate.NTHUNTUpdateCheckpoint lastCheckpoint) {
        migrationFailed();
    }

    @Override
    public void updateCheckpointReached(final NTUpdate.NTHUNTUpdateCheckpoint checkpoint) {
        // Progress is the checkpoint id out of 8 as a percentage; for example id 3 gives 3/8*100 =
        // 37.5, truncated to 37.
        Log.i(TAG, String.format(Locale.US, "Migration reached a checkpoint: %d", checkpoint.getId()));

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loading.setProgress((int)(((double)checkpoint.getId() / 8) * 100));
                // Each finished checkpoint shows the label of the step that comes next, so
                // CreateDatabase shows "Updating Layers".
                switch (checkpoint) {
                    case NTHUNTUpdateCheckpoint_CreateDatabase:
                        titleLabel.setText("Updating Layers");
                        break;
                    case NTHUNTUpdateCheckpoint_UpdateLayers:
                        titleLabel.setText("Updating User");
                        break;
                    case NTHUNTUpdateCheckpoint_UpdateUser:
                        titleLabel.setText("Updating Access");
                        break;
                    case NTHUNTUpdateCheckpoint_UpdateAccess:
                        titleLabel.setText("Updating Symbols");
                        break;
                    case NTHUNTUpdateCheckpoint_UpdateSymbols:
                        titleLabel.setText("Updating Markups");
                        break;
                    case NTHUNTUpdateCheckpoint_UpdateMarkups:
                        titleLabel.setText("Updating Tiles");
                        break;
                    case NTHUNTUpdateCheckpoint_UpdateTileScheme:
                        titleLabel.setText("Removing Old Database");
                        break;
                    case NTHUNTUpdateCheckpoint_DeleteOldDatabase:
                        titleLabel.setText("Finished Database Update");
                        break;
                }
            }
        });
    }

    @Override
    public void didFailApplicationUpdate(String reason) {
        Log.e(TAG, reason);
        migrationFailed();
    }

    @Override
    public void didFinishApplicationUpdate() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserDefaults.getInstance(getActivity()).setBoolean("ONXICDLoaded", true);
                convertTiles();
            }
        });
    }

    /**
     * If a backup of the old database already exists, the failure is treated as finished; if not,
     * a dialog is shown, and its OK handler backs up the old database and then finishes.
     */
    private void migrationFailed() {

        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final File hunt2_DB_Backup_Path = new File("/data/data/" + activity.getPackageName() + "/databases/backup_main.db");
                    if(hunt2_DB_Backup_Path.exists()) {
                        migrationFinished();
                    }
                    else {
                        final String title = "Data Migration Failed";
                        final String message = "We were unable to migrate all of your data from previous version of the application. The data was archived locally.";
                        final MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(title, message, "OK");
                        messageDialogFragment.show(getChildFragmentManager(), "MigrationFailed");
                    }
                }
            });
        }
    }

    /**
     * Uses the stored user ID, defaulting to -1, when no user was set. Anonymous users get empty
     * login and display names. The listener call is posted to the UI thread because this method
     * can be reached from worker-thread callbacks.
     */
    private void migrationFinished() {

        if (user == null) {
            int userID = UserDefaults.getInstance(getActivity()).getInt("UserIDKey", -1);
            user = ONXDBUser.getUserWithUserID(userID, ONXDBHelper.getInstance());
        }

        UserDefaults.getInstance(getActivity()).setString("UserLoginNameKey", user.isAnonymous()? "" : user.getLoginName());
        UserDefaults.getInstance(getActivity()).setString("UserDisplayNameKey", user.isAnonymous()? "" : user.getDisplayName());
        UserDefaults.getInstance(getActivity()).setBoolean("TutorialsDisplayed", true);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                interactionListener.onMigrationFinished(user);
            }
        });
    }

    @Override
    public boolean updateRequiresAccessForUser(int userID) {
        final ONXAccessRequest onxAccessRequest = new ONXAccessRequest();
        onxAccessRequest.setUserID(userID);
        onxAccessRequest.setSynchronous(true);
        onxAccessRequest.send(ONXConnector.getInstance(), this, getActivity());
        return accessResponse.getStatusCode() == ONXResponseStatus.ONXResponseStatusSuccess;
    }

    /**
     * Positive answer to the migration-failed dialog: it backs up the old database and then
     * completes the flow.
     */
    @Override
    public void onMessageDialogOk(MessageDialogFragment dialog) {
        update.backupHUNT2Database(getActivity());
        migrationFinished();
    }

    /**
     * Tries the server first; when that fails, it loads the ICD bundled in the assets. Returns
     * false only if the fallback cannot parse the date, open the asset or process the stream.
     */
    @Override
    public boolean updateRequiresICD() {
        final ONXICDRequest onxicdRequest = new ONXICDRequest();
        onxicdRequest.setSynchronous(true);
        onxicdRequest.send(ONXConnector.getInstance(), this, getActivity());
        if (icdResponse.getStatusCode() != ONXResponseStatus.ONXResponseStatusSuccess) {
            // Fall back to the ICD bundled in the assets
            final DateFormat format = new SimpleDateFormat("yyyy_MM_dd");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            final Date icdDate;
            try {
                icdDate = format.parse(LOCAL_ICD_DATE_TEXT);
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
                return false;
            }

            // The asset name is built from the date text with ".zip" appended when the asset is
            // opened.
            final String icdFileName = String.format("icd_production_%s", LOCAL_ICD_DATE_TEXT);
            final InputStream icdInputStream;

            try {
                icdInputStream = getContext().getAssets().open(icdFileName + ".zip");
            } catch (IOException ex) {
                Log.e(TAG, ex.toString());
                return false;
            }

            // Epoch seconds without decimals, followed by the version; for example, 1000000000000
            // ms with version 180 gives "1000000000180". The stored constant is decrypted using
            // this string, and the result is the key for reading the bundled stream.
            final String intermediate = String.format(Locale.US, "%.0f%d", icdDate.getTime() / 1000.0, LOCAL_ICD_VERSION);
            final String key = SecurityUtils.aesDecrypt(LOCAL_ICD_KEY, intermediate);
            try {
                onxicdRequest.handleICDStream(icdInputStream, key, icdFileName, getActivity());
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean updateRequiresUser(int userID) {
        final ONXUserRequest userRequest = new ONXUserRequest(userID);
        userRequest.setSynchronous(true);
        userRequest.send(ONXConnector.getInstance(), this, getActivity());
        if (userResponse.getStatusCode() == ONXResponseStatus.ONXResponseStatusSuccess) {
            if (userID != -1) {
                loginCurrentDeviceForUser(userID);
                return true;
            }
        }

        return false;
    }

    /**
     * The login response is ignored: coreDataRequestFinished has no case for it and stores
     * nothing.
     */
    private void loginCurrentDeviceForUser(int userID) {
        final ONXDeviceLoginRequest onxDeviceLoginRequest = new ONXDeviceLoginRequest();
        onxDeviceLoginRequest.setUserID(userID);
        onxDeviceLoginRequest.setSynchronous(true);
        onxDeviceLoginRequest.send(ONXConnector.getInstance(), this, getActivity());
    }

    @Override
    public void coreDataRequestFinished(ONXRequest request, ONXResponse response) {
        switch (request.getRequestType()) {
            case ONXRequestTypeGetICD:
                icdResponse = response;
                break;
            case ONXRequestTypeGetUser:
                userResponse = response;
                break;
            case ONXRequestTypeGetAccess:
                accessResponse = response;
                break;
            default:
                break;
        }
    }

    @Override
    public void cacheProgressUpdate(final float progress, String cacheProgress) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loading.setProgress((int)(progress * 100));
            }
        });
    }

    @Override
    public void cacheFinalizationProgressUpdate(int finalized, int total) {}

    @Override
    public void didFinishCaching(Double downloadSpeedMBs, Double sizeMB) {}

    @Override
    public void didFinishCaching() {}

    /**
     * Marks tile conversion as done in NTUpdate and then completes the flow, both on the UI
     * thread.
     */
    @Override
    public void didFinishTilesSlicing() {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                update.tilesConversionFinished(getActivity());
                migrationFinished();
            }
        });

    }

    @Override
    public void didTimeOutCaching() {

    }

    @Override
    public int getUserId() {
        return user != null? user.getUserID() : -1;
    }

    @Override
    public double getTotalCacheSizeMB() {
        return 0;
    }

    /**
     * Starts the generator on its own thread once the service reports it is running, so slicing
     * does not block the thread that made the callback.
     */
    @Override
    public void cacheGeneratorServiceStarted() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                getTSCacheGenerator().start();
            }
        }).start();


    }

    /**
     * Returns the hosting activity, which is the context that test-data seeding and the
     * bundled-ICD lookup rely on.
     */
    @Override
    public Context getContext() {
        return getActivity();
    }

    /**
     * Called once by createMigrationTestData, either when both archives have been unzipped or
     * right after a failure.
     */
    public interface IMigrationTestListener {
        void testDataCreated();
    }

    /**
     * Implemented by the host activity to receive the final user when migration and tile
     * conversion are over.
     */
    public interface OnUpdateVersionFragmentInteractionListener {
        void onMigrationFinished(ONXUser user);
    }
}
