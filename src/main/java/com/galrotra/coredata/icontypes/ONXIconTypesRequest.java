/*
 * Fetches icon types from the service as a delta request, stores them in the local database and
 * keeps the on-disk icon cache in step. handleApiResult parses the IconTypesResponse, marks every
 * received icon as needing download, writes the types to the database and records the response
 * date. It then deletes cached PNGs that the result no longer names, reloads from the database
 * and, where configured, downloads icon images and generates markup images. Downloads run only
 * when a host URL is set and markup only when a generator is given; each step moves an icon's
 * state forward and saves it through ONXDBIcon.
 */
package com.galrotra.coredata.icontypes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.briritia.neotreksgrid.utilities.GetCachePath;
import com.briritia.neotreksgrid.utilities.TSNetworkMonitor;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.briritia.utils.Log;
import com.galrotra.coredata.ONXObjectUpdateType;
import com.galrotra.coredata.ONXRequestType;
import com.galrotra.coredata.ONXResponseStatus;
import com.galrotra.coredata.ONXServiceJsonParser;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBIcon;
import com.galrotra.coredata.db.ONXDBIconType;
import com.galrotra.coredata.objects.ONXAbstractDeltaRequest;
import com.galrotra.coredata.objects.ONXResponse;
import com.galrotra.coredata.utils.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ONXIconTypesRequest extends ONXAbstractDeltaRequest {
    private static final String TAG = "IconTypesRequest";
    /**
     * Placed between the host base URL and each icon's link, so base B and link x give
     * B/icons/geticon/x.
     */
    private static final String ICON_URL_PATH = "/icons/geticon/";

    /**
     * These fields are transient so Gson leaves them out when getRequestJson serializes this
     * object as the request body.
     */
    private transient String iconHostBaseUrl;
    private transient MarkupIconGenerator markupIconGenerator;

    /**
     * When true, an icon may also download over a non-Wi-Fi connection that TSNetworkMonitor
     * reports as online; when false, downloads need Wi-Fi.
     */
    private transient boolean allowDataDownload;

    /**
     * Turns a decoded icon bitmap into its markup bitmap. Returning null counts as a failed
     * generation and leaves the icon in GenerationRequired.
     */
    public interface MarkupIconGenerator {
        Bitmap generateIconMarkupForIconImage(Bitmap iconImage, Context context);
    }

    /**
     * No image download and no image processing.
     */
    public ONXIconTypesRequest() {
        this(null, null, false);
    }

    /**
     * Downloads icon images, based on url path present in each icon object.
     * @param iconHostBaseUrl Base Url for the host the icons will be downloaded from. {@code null} value means no icon download.
     */
    public ONXIconTypesRequest(String iconHostBaseUrl) {
        this(iconHostBaseUrl, null, false);
    }

    /**
     * This constructor does not delegate, so iconHostBaseUrl stays null and allowDataDownload
     * false. Only markup generation for icons already in GenerationRequired can run.
     */
    public ONXIconTypesRequest(MarkupIconGenerator markupIconGenerator) {
        this.markupIconGenerator = markupIconGenerator;
    }

    /**
     * @param iconHostBaseUrl Base Url for the host the icons will be downloaded from. {@code null} value means no icon download.
     * @param markupIconGenerator {@code null} means no image processing
     */
    public ONXIconTypesRequest(String iconHostBaseUrl, MarkupIconGenerator markupIconGenerator, boolean allowDataDownload) {
        this.iconHostBaseUrl = iconHostBaseUrl;
        this.markupIconGenerator = markupIconGenerator;
        this.allowDataDownload = allowDataDownload;
    }

    @Override
    public String getApiMethodName() {
        return "GetIconTypes";
    }

    @Override
    public ONXRequestType getRequestType() {
        return ONXRequestType.ONXRequestTypeGetIconTypes;
    }

    @Override
    protected String getRequestJson(Context context) {
        // setupUpdateDate runs before the object is placed in the map, so whatever it sets is part
        // of the serialized request.
        setupUpdateDate();

        // The body wraps this object under the IconTypesRequest key, and the TypeToken gives Gson
        // the generic map type, which a plain class literal cannot express.
        Map<String, ONXIconTypesRequest> requestObject = new HashMap<>();
        requestObject.put("IconTypesRequest", this);

        Type requestType = new TypeToken<Map<String, ONXIconTypesRequest>>(){}.getType();
        return ONXServiceJsonParser.Parse(requestObject, requestType);
    }

    @Override
    public void handleApiResult(JsonObject resultData, Date lastResponseUpdateDate, String encryptionKey, Context context) {
        // If the IconTypesResponse key is missing, getAsJsonObject yields null and Gson returns
        // null for it, which the next check reports as a parser error.
        JsonObject responseJson = resultData.getAsJsonObject("IconTypesResponse");
        ONXIconTypesResponse iconTypesResponse = ONXServiceJsonParser.getGson().fromJson(responseJson, ONXIconTypesResponse.class);

        if (iconTypesResponse == null) {
            this.callDelegateCoreDataRequestFinished(
                    this,
                    new ONXResponse(
                            ONXResponseStatus.ONXResponseStatusParserError,
                            null,
                            "Error parsing IconTypesResponse.",
                            lastResponseUpdateDate));
            return;
        }

        // Gson does not set the transient state, so every received icon is marked DownloadRequired
        // before the database write.
        setIconState(iconTypesResponse.iconTypes, ONXIcon.ONXIconState.DownloadRequired);

        ONXDBHelper coreDB = ONXDBHelper.getInstance();

        // On a failed write the method returns before updateResponseDateForRequestType, so the
        // stored response date stays as it was.
        if(!ONXDBIconType.updateIconTypes(iconTypesResponse.iconTypes, coreDB)) {
            this.callDelegateCoreDataRequestFinished(
                    this,
                    new ONXResponse(
                            ONXResponseStatus.ONXResponseStatusInternalError,
                            null,
                            null,
                            lastResponseUpdateDate));
            return;
        }

        // Preparation for the response object
        List<ONXIconType> result;
        // This check must run before the new date is committed below, because a null stored date
        // is what marks the first sync.
        if (coreDB.getLastResponseDateForRequestType(this.getRequestType()) != null) {
            // Not fresh install, read everything from cache and return cached data
            result = ONXDBIconType.getIconTypes(ONXDBHelper.getInstance());
        } else {
            // Fresh install
            // Return everything that was returned by service
            result = iconTypesResponse.iconTypes;
        }

        // Commit new date for this request type so it can be used as
        // lastUpdated parameter in the next request.
        coreDB.updateResponseDateForRequestType(this.getRequestType(), lastResponseUpdateDate);

        // Delete icons that are no longer present in new db
        deleteIconAndMarkupImages(result, context);

        // Get data from the db once again
        result = ONXDBIconType.getIconTypes(ONXDBHelper.getInstance());

        // Generate icon and icon markup images for new icons
        generateIconImages(result, iconHostBaseUrl, markupIconGenerator, context, allowDataDownload);

        // Success carries the list reloaded before the image steps; those steps change the states
        // of its icons in place. Failed downloads or markup do not change the status.
        this.callDelegateCoreDataRequestFinished(
                this,
                new ONXResponse(
                        ONXResponseStatus.ONXResponseStatusSuccess,
                        result,
                        null,
                        lastResponseUpdateDate));
    }

    /**
     * Reads every stored icon type through the shared ONXDBHelper instance.
     */
    public List<ONXIconType> getAllFromDB(Context context) {
        return ONXDBIconType.getIconTypes(ONXDBHelper.getInstance());
    }

    public ONXIconType getFromDB(int iconTypeID, Context context) {
        return ONXDBIconType.getIconTypeWithIconTypeID(iconTypeID, ONXDBHelper.getInstance());
    }

    /**
     * Expects every icon type to have a non-null icon list.
     */
    private static void setIconState(List<ONXIconType> iconTypes, ONXIcon.ONXIconState iconState) {
        for (ONXIconType iconType : iconTypes) {
            for (ONXIcon icon : iconType.getIcons()) {
                icon.setIconState(iconState);
            }
        }
    }

    private static String getIconFullUrl(String iconHostBaseUrl, ONXIcon icon) {
        return iconHostBaseUrl + ICON_URL_PATH + icon.getLink();
    }

    /**
     * Keeps exactly the icon and markup names of the icons passed in and deletes any other regular
     * file in the icons directory; the filter skips subdirectories.
     */
    private static void deleteIconAndMarkupImages(List<ONXIconType> iconTypes, Context context) {
        // Collect all files that should exist
        Set<String> iconFileNames = new HashSet<>();
        // For an icon with ID 5, both icon_5.png and mark_5.png are added to the keep set, so one
        // icon protects two files.
        for (ONXIconType iconType : iconTypes) {
            for (ONXIcon icon : iconType.getIcons()) {
                iconFileNames.add(icon.getIconName());
                iconFileNames.add(icon.getMarkupName());
            }
        }

        // Iterate over files in cache dir and remove those that should not be there
        GetCachePath cachePathProvider = GetCachePath.getInstance(context);
        File cacheDir = new File(cachePathProvider.getIconsPath());
        final File[] filesInDirectory = cacheDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile();
            }
        });
        for (File f : filesInDirectory) {
            if (!iconFileNames.contains(f.getName())) {
                // Iterated file not present in new/should exist icons
                // Delete
                f.delete();
            }
        }
    }

    /**
     * A) downloads icon images, if possible
     * and B) generates icon markup images, if possible and needed
     */
    private static void generateIconImages(List<ONXIconType> iconTypes, String iconHostBaseUrl, MarkupIconGenerator markupIconGenerator, Context context, boolean allowDataDownload) {
        // Download icon images
        if (iconHostBaseUrl != null) {
            // Downloading comes first so a new icon gets its markup right after the download
            // inside downloadImageForIcon. An icon whose markup failed there is still
            // GenerationRequired and gets one more try in the next step, read back from disk.
            downloadIconImages(iconTypes, iconHostBaseUrl, markupIconGenerator, context, allowDataDownload);
        }

        if (markupIconGenerator != null) {
            // Generate markup images
            generateMarkupImagesForIcons(iconTypes, markupIconGenerator, context);
        }
    }

    /**
     * Returns true only if every download attempted, together with its markup, succeeded; icons
     * skipped for lack of network do not affect the result.
     */
    private static boolean downloadIconImages(List<ONXIconType> iconTypes, String iconHostBaseUrl, MarkupIconGenerator iconMarkupGenerator, Context context, boolean allowDataDownload) {
        boolean result = true;
        for (ONXIconType iconType : iconTypes) {
            if (iconType.getIcons() == null) {
                Log.e(TAG, "Icon type does not have any icons");
                continue;
            }
            for (ONXIcon icon : iconType.getIcons()) {
                if (icon.getIconState() == ONXIcon.ONXIconState.DownloadRequired) {

                    TSNetworkMonitor.getInstance(context);
                    // The network is checked again for each icon: Wi-Fi always allows a download,
                    // and any other connection needs both allowDataDownload and isRealOnline.
                    if (TSNetworkMonitor.getCurrentConnectionType() == TSNetworkMonitor.ConnectionType.TYPE_WIFI || (allowDataDownload && TSNetworkMonitor.isRealOnline(context))) {

                        result &= downloadImageForIcon(iconType.getIconTypeID(), icon, iconHostBaseUrl, iconMarkupGenerator, context);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Moves an icon from DownloadRequired to GenerationRequired, and on to Ready if markup
     * succeeds, saving to the database after each step. It returns false if the download, file
     * write, database update or markup step fails.
     */
    private static boolean downloadImageForIcon(int iconTypeID, ONXIcon icon, String iconHostBaseUrl, MarkupIconGenerator iconMarkupGenerator, Context context) {
        boolean result = false;

        // Downloading the icon png
        String iconDownloadUrl = getIconFullUrl(iconHostBaseUrl, icon);
        Bitmap bitmap = NetworkUtils.downloadBitmap(iconDownloadUrl);

        if (bitmap == null) {
            Log.e(TAG, "Icon image could not be downloaded");
        } else {
            // Write the icon png to file
            boolean writeResult = saveBitmapToFile(bitmap, icon.iconPath(context));

            if (writeResult) {
                icon.setIconState(ONXIcon.ONXIconState.GenerationRequired);
                // The icon is saved at once, so the GenerationRequired state is recorded even if
                // the markup step below fails.
                icon.setUpdateType(ONXObjectUpdateType.ONXObjectUpdateTypeUpdate);

                writeResult = ONXDBIcon.updateIcon(iconTypeID, icon, ONXDBHelper.getInstance());
                if (writeResult) {
                    result = true;
                    if (iconMarkupGenerator != null) {
                        // Attempt to generate markup
                        boolean markResult = generateMarkupImageForIcon(iconTypeID, icon, bitmap, iconMarkupGenerator, context);
                        result &= markResult;
                    }
                    // The bitmap is recycled only after markup generation, which needs this same
                    // decoded image.
                    bitmap.recycle();
                }
            }
        }
        return result;
    }

    /**
     * Needs the icon image as a bitmap and leaves recycling it to the caller. It recycles the
     * markup bitmap it writes and marks the icon Ready only after both the file write and the
     * database update.
     */
    private static boolean generateMarkupImageForIcon(int iconTypeID, ONXIcon icon, Bitmap iconBitmap, MarkupIconGenerator iconMarkupGenerator, Context context) {
        boolean result = false;

        if (iconMarkupGenerator != null) {
            // Attempt to generate markup
            Bitmap markImage = iconMarkupGenerator.generateIconMarkupForIconImage(iconBitmap, context);
            if (markImage != null) {
                boolean writeResult = saveBitmapToFile(markImage, icon.markPath(context));
                if (writeResult) {
                    markImage.recycle();
                    icon.setIconState(ONXIcon.ONXIconState.Ready);
                    icon.setUpdateType(ONXObjectUpdateType.ONXObjectUpdateTypeUpdate);

                    writeResult = ONXDBIcon.updateIcon(iconTypeID, icon, ONXDBHelper.getInstance());
                    if (writeResult) {
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Used for icons whose PNG is already on disk: decodes iconPath, runs the bitmap overload and
     * then recycles the decoded bitmap. A missing or undecodable file gives false and leaves the
     * state unchanged.
     */
    private static boolean generateMarkupImageForIcon(int iconTypeID, ONXIcon icon, MarkupIconGenerator iconMarkupGenerator, Context context) {
        boolean result;

        Bitmap iconBitmap = getBitmapFromFile(icon.iconPath(context));
        if (iconBitmap == null) {
            result = false;
        } else {
            result = generateMarkupImageForIcon(iconTypeID, icon, iconBitmap, iconMarkupGenerator, context);
            iconBitmap.recycle();
        }
        return result;
    }

    /**
     * Retries markup for each icon still in GenerationRequired, for example one downloaded on an
     * earlier sync or one whose markup failed right after its download in this run.
     */
    private static boolean generateMarkupImagesForIcons(List<ONXIconType> iconTypes, MarkupIconGenerator iconMarkupGenerator, Context context) {
        boolean result = true;
        for (ONXIconType iconType : iconTypes) {
            for (ONXIcon icon : iconType.getIcons()) {
                if (icon.getIconState() == ONXIcon.ONXIconState.GenerationRequired) {
                    result &= generateMarkupImageForIcon(iconType.getIconTypeID(), icon, iconMarkupGenerator, context);
                }
            }
        }
        return result;
    }

    /**
     * Encodes to PNG in memory and then writes the bytes with TSUtils.WriteToFile. The quality
     * value 100 has no effect because PNG is lossless, and an exception in either step gives
     * false.
     */
    private static boolean saveBitmapToFile(Bitmap bitmap, String filename) {
        ByteArrayOutputStream bos = null;
        boolean result = false;
        try {
            bos = new ByteArrayOutputStream();
            boolean saveResult = bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            if (saveResult) {
                TSUtils.WriteToFile(bos.toByteArray(), filename);
                result = true;
            } else {
                Log.e(TAG, "Saving the bitmap failed.");
            }
        } catch (Exception e) {
            Log.e(TAG, "Saving the bitmap failed.", e);
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
        return result;
    }

    private static Bitmap getBitmapFromFile(String filename) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_8888 keeps full alpha and colour for the bitmap given to the markup generator;
        // decodeFile returns null when the file is missing or cannot be decoded.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(filename, options);
        return bitmap;
    }

    public MarkupIconGenerator getMarkupIconGenerator() {
        return markupIconGenerator;
    }

    public void setMarkupIconGenerator(MarkupIconGenerator markupIconGenerator) {
        this.markupIconGenerator = markupIconGenerator;
    }

    public String getIconHostBaseUrl() {
        return iconHostBaseUrl;
    }

    public void setIconHostBaseUrl(String iconHostBaseUrl) {
        this.iconHostBaseUrl = iconHostBaseUrl;
    }

    /**
     * Gson target for the IconTypesResponse object, of which only the IconTypes array is read.
     */
    private static class ONXIconTypesResponse {
        @SerializedName("IconTypes")
        public List<ONXIconType> iconTypes;
    }

}
