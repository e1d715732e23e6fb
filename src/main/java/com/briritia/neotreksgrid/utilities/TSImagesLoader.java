/*
 * Wraps one shared image loader configured for the app's icons and exposes loading, displaying and
 * cache removal. getDefaulIconLoader creates the single TSImagesLoader on its first call, and that
 * constructor configures and initializes the static _loader. Every instance method delegates to
 * _loader, so getDefaulIconLoader must run before any of them. Results come back through the given
 * listener or go straight into the ImageView.
 */
package com.briritia.neotreksgrid.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;

/**
 * Class TSImagesLoader.
 */
public class TSImagesLoader {

    /**
     * The Interface IThumbnailLoaderDelegate.
     */
    public interface IThumbnailLoaderDelegate {

        /**
         * Image loaded.
         *
         * @param bitmap
         *            the bitmap
         */
        void imageLoaded(Bitmap bitmap);

        /**
         * Gets the image view.
         *
         * @return the image view
         */
        ImageView getImageView();

        /**
         * Image failed to load.
         */
        void imageFailedToLoad();

    }

    /** The _default. */
    static TSImagesLoader _default;

    /** The _loader. */
    static ImageLoader _loader;

    /**
     * Returns the shared loader, creating it on first use.
     *
     * @param context
     *            the context
     */
    public static TSImagesLoader getDefaulIconLoader(Context context) {
        // Creates the loader lazily; the context is used only on the first call, and contexts
        // passed on later calls are ignored.
        if (_default == null) {
            _default = new TSImagesLoader(context);
        }
        return _default;
    }

    /**
     * Instantiates a new TS images loader.
     *
     * @param context
     *            the context
     */
    private TSImagesLoader(Context context) {

        // Cached image files are written under the icons path supplied by GetCachePath.
        File cacheDir = new File(GetCachePath.getInstance(context).getIconsPath());

        // These defaults apply to every load: results are kept both in memory and on disc, so
        // repeat requests for the same URI avoid refetching.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisc(true)
                .build();

        // Uses five worker threads at one below normal priority, taking tasks in request order.
        // Size and file-count limits of 50000000 bytes and 50 files are set alongside the explicit
        // UnlimitedDiscCache.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context).threadPoolSize(5).threadPriority(Thread.NORM_PRIORITY - 1 )
                .tasksProcessingOrder(QueueProcessingType.FIFO )
                .discCache(new UnlimitedDiscCache(cacheDir) )
				.discCacheSize(50000000).discCacheFileCount(50)
				.defaultDisplayImageOptions(defaultOptions)
                .writeDebugLogs().build();

        // ImageLoader.getInstance returns the library's process-wide singleton, so _loader is
        // shared state rather than a per-instance loader.
        TSImagesLoader._loader = ImageLoader.getInstance();
        // Runs once, because this constructor is reached only from the first getDefaulIconLoader
        // call.
        TSImagesLoader._loader.init(config);

    }

    /**
     * Load image.
     *
     */
    public void loadImage(String url, ImageSize imgSize, SimpleImageLoadingListener listener) {
        // The listener receives the decoded bitmap sized toward imgSize; no view is bound.
        _loader.loadImage(url, imgSize, listener);
    }

    /**
     * Load image.
     *
     */
    public void loadImage(String url, SimpleImageLoadingListener listener) {
        _loader.loadImage(url, listener);
    }

    /**
     * Display image into image view.
     *
     * @param source
     *            the source
     */
    public void displayImage(String source, ImageView imageView) {
        // Loads asynchronously into the view with the default options, so repeat requests are
        // served from the memory or disc cache.
        _loader.displayImage(source, imageView);
    }

    /**
     * Remove cache.
     */
    public void removeCache(String file) {
        // Evicts the entry for this URI from both caches, so the next load fetches and decodes it
        // again.
        MemoryCacheUtil.removeFromCache(file, _loader.getMemoryCache());
        DiscCacheUtil.removeFromCache(file, _loader.getDiscCache());
    }

}
