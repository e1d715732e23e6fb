/*
 * Sets up the Universal Image Loader library and offers two ways to show a URL's image in an
 * ImageView, plain or with rounded corners. getDefaulThumbnailLoader creates the single instance
 * from the application context. Its constructor initializes the library's global ImageLoader with
 * memory and disc caching. Both load methods go through that global ImageLoader, so they rely on
 * the instance having been created first.
 */
package com.galrotra.xgps.utilities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class TSThumbnailLoader {
    private static TSThumbnailLoader _default;

    /**
     * Synchronized so two first calls cannot both construct the loader and initialize ImageLoader
     * twice.
     */
    public static synchronized TSThumbnailLoader getDefaulThumbnailLoader(Context context) {
        if (_default == null) {
            _default = new TSThumbnailLoader(context.getApplicationContext());
        }
        return _default;
    }

    private TSThumbnailLoader(Context context) {
        final File cacheDir = StorageUtils.getCacheDirectory(context);

        // Create global configuration and initialize ImageLoader with this configuration
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        // Decoded images held in memory are limited to 160x120. Five loader threads run one step
        // below normal priority in first-in first-out order. The disc cache is capped at 50 MB,
        // i.e. 52 428 800 bytes.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheExtraOptions(160, 120)
                .threadPoolSize(5)
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .discCache(new TotalSizeLimitedDiscCache(cacheDir, 50 * 1024 * 1024))
                .discCacheSize(50 * 1024 * 1024)
                .discCacheFileCount(100) // Max file count in the disc cache
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        ImageLoader.getInstance().init(config);
    }

    public void loadRoundedImage(String imageURL, ImageView imageView, ImageLoadingListener imageLoadingListener) {

        // The corner radius is 3 dp converted to pixels with the system display metrics, for
        // example 6 px at density 2.0. These per-call options set only disc caching besides the
        // rounded displayer.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, Resources.getSystem().getDisplayMetrics())))
                .cacheOnDisc(true)
                .build();

        ImageLoader.getInstance().displayImage(imageURL, imageView, options, imageLoadingListener);
    }

    public void loadImage(String imageURL, ImageView imageView, ImageLoadingListener imageLoadingListener) {
        // Uses the default display options given in the constructor, which cache in memory and on
        // disc.
        ImageLoader.getInstance().displayImage(imageURL, imageView, imageLoadingListener);
    }

    /**
     * Callback contract for an object that supplies a target ImageView and is told whether a
     * bitmap loaded or failed.
     */
    public interface IThumbnailLoaderDelegate {
        public ImageView getImageView();

        public void imageLoaded(Bitmap bitmap);

        public void imageFailedToLoad();
    }

}
