/*
 * Maps each markup element to cache files under the markups cache directory, named by markup ID
 * and element database ID. Graphics are stored as JSON produced by a Gson set up for the element's
 * spatial reference and read back with a caller-supplied Gson. Images are copied from their source
 * path into the cache, after which the element's image is switched to the "cache" marker.
 */
package com.briritia.neotreksgrid.tsmarkups;

import android.content.Context;

import com.esri.core.map.Graphic;
import com.google.gson.Gson;
import com.briritia.neotreksgrid.utilities.GetCachePath;
import com.briritia.neotreksgrid.utilities.TSImagesLoader;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.briritia.utils.Log;

import java.io.File;

/**
 * Helper class for saving markup elements to storage
 */
public class TSMarkupElementStore  {

    private static String graphicName = "graphic.dat";
    private static String imageName = "image.dat";

    /**
     * Example: markupId 12 and elementId 34 give "<markupsPath>/12-34-", so the graphic file is
     * "12-34-graphic.dat". For an unsaved element the prefix becomes "12--1-".
     */
    private static String GetStoragePath(int markupId, int elementId, Context context) {
        StringBuilder storagePath = new StringBuilder(GetCachePath.getInstance(context).getMarkupsPath());
        storagePath.append(File.separator);
        storagePath.append(markupId);
        storagePath.append("-");
        storagePath.append(elementId);
        storagePath.append("-");
        return storagePath.toString();
    }

    public static void RemoveGraphicFromDisc(TSMarkupElement element, Integer markupId, Context context) {
        TSUtils.RemoveFile(GetStoragePath(markupId, element.getDbID(), context) + graphicName);
    }

    public static void SaveGraphicToDisk(TSMarkupElement element, Integer markupId, Context context) {

        String storagePath = GetStoragePath(markupId, element.getDbID(), context);
        // The JSON depends on the element's spatial reference, so the Gson passed to
        // LoadElementFromDisk must read the same format.
        String jsonString = TSMarkJsonParser.getGson(element.getReference()).toJson(element.getMarkupGraphic());
        TSUtils.WriteToFile(jsonString.getBytes(), storagePath + graphicName);
    }

    public static Graphic LoadElementFromDisk(int markupId, int elemendId, Gson gson, Context context) {
        String storagePath = GetStoragePath(markupId, elemendId, context);
        // Bytes are decoded with the platform default charset, the same one getBytes() used when
        // saving.
        String elementJson = new String(TSUtils.ReadFromFile(storagePath + graphicName));
        return gson.fromJson(elementJson, Graphic.class);
    }

    public static void RemoveImageFromDisc(TSMarkupElement element, Integer markupId, Context context) {
        TSUtils.RemoveFile(GetImageName(markupId, element.getDbID(), context));
    }

    public static void SaveImageToDisk(TSMarkupElement element, Integer markupId, Context context) {
        String imagePath = element.getImage();
        if(imagePath != null) {
            String imageCachePath = GetStoragePath(markupId, element.getDbID(), context) + imageName;
            // The "cache" marker means the image is already in the cache file, so nothing is
            // copied.
            if (imagePath.compareTo("cache") == 0) {
                // do not need to copy again
            } else {
                File srcFile = new File(imagePath);
                File dstFile;

                // Any existing cache file is removed first, so the copy replaces the old image.
                TSUtils.RemoveFile(imageCachePath);

                dstFile = new File(imageCachePath);

                // On failure the image path is left unchanged, so the next save tries the copy
                // again.
                if (!TSUtils.copyFile(srcFile, dstFile)) {
                    // error copying file
                    Log.e("Markup", "file not copyed");
                } else {
                    // copy ok, remove from cache
                    TSImagesLoader imagesLoader = TSImagesLoader.getDefaulIconLoader(context);
                    // Evicts the loader's entry for this file URL, because the file content has
                    // just been replaced.
                    if (imagesLoader != null) {
                        imagesLoader.removeCache("file://" + dstFile.getAbsolutePath());
                    }
                    // copy ok
                    element.setImage("cache");
                }
            }
        }
    }

    public static byte[] LoadImageFromDisk(TSMarkupElement element, Integer markupId, Context context) {
        return TSUtils.ReadFromFile(GetImageName(markupId, element.getDbID(), context));
    }

    /**
     * Returns the same path that SaveImageToDisk writes to.
     */
    public static String GetImageName(int markupId, int elementId, Context context) {
        return GetStoragePath(markupId, elementId, context) + imageName;
    }
}
