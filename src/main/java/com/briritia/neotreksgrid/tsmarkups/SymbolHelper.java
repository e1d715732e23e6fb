/*
 * Scales icons to one target height, keeping their aspect ratio, and caches the scaled drawables
 * in a process-wide singleton. The height comes from a pluggable SymbolHeightHelper: by default
 * one tenth of the average of screen width and height, computed once, and a ConstantHeightHelper
 * can replace it. Drawables built from resource IDs and from file paths share one map, keyed by
 * the ID's decimal string or by the path. Bitmaps passed in directly are scaled on every call.
 * getSymbolHeightFromDPI separately maps a screen density to a height in pixels.
 */
package com.briritia.neotreksgrid.tsmarkups;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Pair;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SymbolHelper {

    private static SymbolHelper instance;

    /**
     * Resource and file lookups share this map, so a resource ID and a path that spell the same
     * string would share one entry. Each entry stays at the height that was current when it was
     * added.
     */
    private Map<String, BitmapDrawable> iconsMap = new ConcurrentHashMap<String, BitmapDrawable>();

    private SymbolHeightHelper heightHelper = new DefaultHeightHelper();

    private SymbolHelper() { }

    /**
     * Creates the single instance lazily; the method is synchronized so that concurrent first
     * calls build only one.
     */
    public synchronized static SymbolHelper getInstance() {

        if (instance == null) {
            instance = new SymbolHelper();
        }

        return instance;

    }

    private int getMaxHeight(Context context) {

        return heightHelper.getSymbolHeight(context);

    }

    public BitmapDrawable getIcon(Integer resourceId, Context context) {
        BitmapDrawable result;
        String resourceIdString = Integer.toString(resourceId);
        if (iconsMap.containsKey(resourceIdString)) {
            result = iconsMap.get(resourceIdString);
        }
        else {
            // On a cache miss the resource is decoded and then scaled; it must be a BitmapDrawable
            // or the cast throws. Example: a 64x48 bitmap with target height 150 becomes 200x150,
            // with the width truncated to int.
            int neededHeight = getMaxHeight(context);
            Bitmap originalBmps  = ((BitmapDrawable)context.getResources()
                    .getDrawable(resourceId)).getBitmap();
            if (originalBmps.getHeight() != neededHeight) {
                originalBmps = Bitmap.createScaledBitmap(originalBmps,
                        (int) ((double) originalBmps.getWidth() / originalBmps.getHeight() * neededHeight),
                        neededHeight, true);
            }

            result = new BitmapDrawable(context.getResources(), originalBmps);
            iconsMap.put(resourceIdString, result);
        }

        return result;
    }

    public BitmapDrawable getIcon(String imagePath, Context context) {
        BitmapDrawable result;
        if (iconsMap.containsKey(imagePath)) {
            result= iconsMap.get(imagePath);
        }
        else {
            int neededHeight = getMaxHeight(context);
            BitmapDrawable originalBmps  = (BitmapDrawable)BitmapDrawable.createFromPath(imagePath);
            // An unreadable file yields null and nothing is cached, so the next call for the same
            // path tries to load it again.
            if (originalBmps == null) {
                result = null;
            }
            else {
                Bitmap originalBmp = originalBmps.getBitmap();
                if (originalBmp.getHeight() != neededHeight) {
                    originalBmp = Bitmap.createScaledBitmap(originalBmp,
                            (int) ((double) originalBmp.getWidth() / originalBmp.getHeight() * neededHeight),
                            neededHeight, true);
                }

                result = new BitmapDrawable(context.getResources(), originalBmp);
                iconsMap.put(imagePath, result);
            }
        }

        return result;
    }

    /**
     * Returns the input bitmap itself when it already has the target height, otherwise a new
     * scaled copy; the result is not cached.
     */
    public Bitmap getIconBitmap(Bitmap bmp, Context context) {
        int neededHeight = getMaxHeight(context);

        Bitmap result = bmp;
        if (bmp.getHeight() != neededHeight) {
            result = Bitmap.createScaledBitmap(bmp,
                    (int) ((double) bmp.getWidth() / bmp.getHeight() * neededHeight),
                    neededHeight, true);
        }

        return result;
    }

    public BitmapDrawable getIcon(Bitmap bmp, Context context) {
        Bitmap resultBmp = getIconBitmap(bmp, context);

        BitmapDrawable result = new BitmapDrawable(context.getResources(), resultBmp);
        return result;
    }

    /**
     * Replacing the helper affects only icons built afterwards; cached drawables keep their old
     * size.
     */
    public void setHeightHelper(SymbolHeightHelper helper) {

        if (helper == null) {
            throw new IllegalArgumentException("Helper cannot be null!");
        }

        heightHelper = helper;

    }

    /**
     * Listed densities map to fixed heights, e.g. 160 to 48. Any other density takes the height of
     * the nearest listed density below it, so 280 gives 72, taken from 240. A density below 120 or
     * above 640 returns -1.
     */
    public static int getSymbolHeightFromDPI(DisplayMetrics dm) {
        int result;

        switch(dm.densityDpi) {
            case 120:
                result = 36;
                break;
            case 160:
                result = 48;
                break;
            case 213:
                result = 60;
                break;
            case 240:
                result = 72;
                break;
            case 320:
                result = 96;
                break;
            case 480:
                result = 144;
                break;
            case 560:
                result = 168;
                break;
            case 640:
                result = 192;
                break;
            default:
                result = -1;
        }

        final int dpi = dm.densityDpi;

        if (result == -1) {

            // We need to perform approximation
            final Pair<Integer, Integer>[] values = new Pair[] {
                    new Pair<Integer, Integer>(120, 36),
                    new Pair<Integer, Integer>(160, 48),
                    new Pair<Integer, Integer>(213, 60),
                    new Pair<Integer, Integer>(240, 72),
                    new Pair<Integer, Integer>(320, 96),
                    new Pair<Integer, Integer>(480, 144),
                    new Pair<Integer, Integer>(560, 168),
                    new Pair<Integer, Integer>(640, 192)
            };

            final int maxi = (values.length - 1);
            for(int i = 0; i < maxi; i++) {
                final Pair<Integer, Integer> current = values[i];
                // Strict comparisons are enough here because the switch has already handled exact
                // matches.
                if (current.first < dpi && dpi < values[i + 1].first) {
                    result = current.second;
                    break;
                }
            }

        }

        return result;

    }

    public static interface SymbolHeightHelper {

        public int getSymbolHeight(Context context);

    }

    private static class DefaultHeightHelper implements SymbolHeightHelper {

        /**
         * -1 means not yet computed; the display metrics seen on the first call fix the height for
         * the helper's lifetime.
         */
        private int computedHeight = -1;

        public DefaultHeightHelper() {

        }

        @Override
        public synchronized int getSymbolHeight(Context context) {

            if (computedHeight == -1) {

                DisplayMetrics metrics = context.getResources().getDisplayMetrics();

                // Averaging width and height makes the result the same in portrait and landscape.
                // Example: 1080x1920 gives 1500, so the height is 150 pixels.
                float centralValue = (metrics.heightPixels + metrics.widthPixels) / 2f;

                computedHeight = (int)(centralValue * 0.1);

            }

            return computedHeight;

        }

    }

    public static class ConstantHeightHelper implements SymbolHeightHelper {

        private final int height;

        public ConstantHeightHelper(int height) {
            this.height = height;
        }

        @Override
        public int getSymbolHeight(Context context) {
            return height;
        }

    }
}
