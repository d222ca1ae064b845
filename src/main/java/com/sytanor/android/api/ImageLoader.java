/*
 * Loads bitmaps for image views or plain callbacks from three tiers: an in-memory LRU cache, PNG
 * files in the app cache directory, and HTTP downloads. Requests with the same cache key share one
 * running task, which is held in the static tasks map until it ends. Each task keeps a set of
 * callbacks, and each view is represented by one registered ViewCallback, so a new request for a
 * view detaches it from its earlier request. A task runs on a thread pool and posts its result
 * through a Handler that is bound to the thread which created the task. That is why loads must be
 * started from a thread that has a Looper.
 */
package com.sytanor.android.api;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.crittercism.app.Crittercism;
import com.sytanor.android.ApplicationProperties;
import com.sytanor.android.Sytanor;
import com.sytanor.android.common.UrlPrefixes;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.util.IOUtil;
import com.sytanor.android.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;

public class ImageLoader {

    private static final String LOG_TAG = "ImageLoader";

    /**
     * Replaced by getInstance whenever the application context changes.
     */
    private static volatile ImageLoader instance;

    /**
     * Decoding from disk uses the 8-thread cache pool, and normal downloads use this 6-thread
     * pool, so slow network loads do not hold up cached ones.
     */
    private static final int SERVER_THREAD_POOL_SIZE = 6;
    /**
     * Runs preloads, background disk writes and cache-directory trims, apart from the visible-load
     * pools.
     */
    private static final int SERVER_ADDITIONAL_POOL_SIZE = 4;

    private static final int CACHE_THREAD_POOL_SIZE = 8;

    /**
     * Keyed by getCacheKey, so a second request for the same image joins the running task instead
     * of starting another. Entries are removed when a task finishes or fails.
     */
    private static Map<String, AsyncImageLoader> tasks = Collections.synchronizedMap(new HashMap<String, AsyncImageLoader>());

    /**
     * Every live ViewCallback, scanned by getViewCallback to find the one already bound to a view.
     */
    private static final Set<ViewCallback> viewCallbacks = Collections.synchronizedSet(new HashSet<>());

    private final Context context;

    private ExecutorService mCacheThreadPool;
    private ExecutorService mServerThreadPool;
    private ExecutorService mServerAdditionalPool;

    /**
     * When false, loadImage skips the memory lookup, isInCache always reports false and
     * getFromCache returns null, so every load goes to the server.
     */
    private boolean cacheEnabled = ApplicationProperties.getBoolean("imageLoader.cacheEnabled", true);
    private static final boolean memCacheEnabled = true;

    private LruCache<String, Bitmap> bitmapCache;

    /**
     * Limit for the disk cache directory: 25 << 20 is 26,214,400 bytes, times 6 gives 157,286,400
     * bytes (150 MiB).
     */
    private static final long MAX_SIZE = (25 << 20) * 6l;
    private static final long CHECK_INTERVAL = (3 * 60 * 1000); // 3 minutes

    /**
     * Time of the last granted cache-directory check; guarded by canCheckCacheDir's lock.
     */
    long lastCheckTimestamp = 0;

    private static final boolean DEBUG = false;

    /**
     * Matches a trailing size marker, either a digit or '$', with an optional extension. Example:
     * "photo.1.jpg" ends in ".1.jpg", so group 2 is ".jpg".
     */
    private static final Pattern sizePattern = Pattern.compile("\\.(\\d|\\$)(\\.[a-z]+)?$", Pattern.CASE_INSENSITIVE);

    /**
     * Calls UrlPrefixes.preload before any loader can ask it for a prefix. It also creates the
     * three pools and sizes the memory cache from the device's memory class.
     */
    private ImageLoader(Context context) {
        this.context = context;
        UrlPrefixes.preload();
        mCacheThreadPool = Executors.newFixedThreadPool(CACHE_THREAD_POOL_SIZE);
        mServerThreadPool = Executors.newFixedThreadPool(SERVER_THREAD_POOL_SIZE);
        mServerAdditionalPool = Executors.newFixedThreadPool(SERVER_ADDITIONAL_POOL_SIZE);

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // memory class in MB to bytes * 10%
        int memClass = am.getMemoryClass();
        // Example: a memory class of 64 gives 67,108,864 / 10 = 6,710,886 bytes of bitmap cache.
        int cacheSize = (1024 * 1024 * memClass) / (10);

        Log.d(LOG_TAG, "memClass:" + memClass + ", cacheSize:" + cacheSize);
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counts the cache in bytes rather than entries: a 100x100 ARGB_8888 bitmap has
                // 400 row bytes, so 400 * 100 = 40,000.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    /**
     * Rewrites the size marker in a path. Example: "photo.1.jpg" with size 3 becomes
     * "photo.3.jpg". A path that is empty, or has no marker, is returned unchanged.
     */
    public static String imageSize(String imagePath, int size) {
        if (!TextUtils.isEmpty(imagePath)) {
            Matcher m = sizePattern.matcher(imagePath);
            if (m.find()) {
                return m.replaceFirst("." + size + "$2");
            }
        }
        return imagePath;
    }

    /**
     * Builds a new loader, with fresh pools and an empty memory cache, whenever the stored one
     * belongs to a different application context than the current one.
     */
    public static ImageLoader getInstance() {
        if (instance == null || instance.context != Sytanor.getApp())
            instance = new ImageLoader(Sytanor.getApp());
        return instance;
    }

    /**
     * Returns true at most once per 3-minute interval and moves the timestamp forward when it
     * does, so many cache writes in a row trigger only one trim. Being synchronized means only one
     * of several racing callers wins.
     */
    public synchronized boolean canCheckCacheDir() {
        if ((System.currentTimeMillis() - lastCheckTimestamp) > CHECK_INTERVAL) {
            lastCheckTimestamp = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    private void trimCacheSizeAsync(final File cacheDir) {
        mServerAdditionalPool.execute(new Runnable() {
            @Override
            public void run() {
                // Locking the pool object keeps two trims from scanning and deleting in the same
                // directory at once.
                synchronized (mServerAdditionalPool) {
                    long dirSize = getDirSize(cacheDir);
                    if (dirSize > MAX_SIZE) {
                        // Deletes only the excess. Example: 160 MiB on disk asks to remove 10 MiB.
                        cleanDir(cacheDir, dirSize - MAX_SIZE);
                    }
                }
            }
        });
    }

    /**
     * Deletes regular files from oldest to newest by modification time, stopping once the deleted
     * lengths add up to at least bytes. The last file removed can overshoot the target.
     */
    private static void cleanDir(File dir, long bytes) {
        long bytesDeleted = 0;
        File[] files = dir.listFiles();
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                long compare = lhs.lastModified() - rhs.lastModified();
                // Maps the long difference to -1, 0 or 1 rather than casting it to int, which
                // could overflow and flip the sign for far-apart timestamps.
                return compare == 0 ? 0 : compare > 0 ? 1 : -1;
            }
        });

        for (File file : files) {
            if (file.isFile()) {
                bytesDeleted += file.length();
                file.delete();
                if (bytesDeleted >= bytes) {
                    break;
                }
            }
        }
    }

    /**
     * Sums only the regular files directly inside dir; subdirectories are not counted.
     */
    private static long getDirSize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        for (File file : files) {
            if (file.isFile()) {
                size += file.length();
            }
        }
        return size;
    }

    /**
     * These convenience overloads wrap the view in its shared ViewCallback; scaleToDevice defaults
     * to true unless it is given.
     */
    public void loadImage(String urlType, String path, ImageView view) {
        loadImage(new ImageHint(urlType, path, true), getOrCreateViewCallback(view, null));
    }

    public void loadImage(ImageHint image, ImageView view) {
        loadImage(image, getOrCreateViewCallback(view, null));
    }

    public void loadImage(String urlType, String path, boolean scaleToDevice, ImageView view) {
        loadImage(new ImageHint(urlType, path, scaleToDevice), getOrCreateViewCallback(view, null));
    }

    public void loadImage(String urlType, String path, ImageView view, Callback callback) {
        loadImage(new ImageHint(urlType, path, true), getOrCreateViewCallback(view, callback));
    }

    /**
     * The order matters: an empty path returns without any callback. A memory hit calls back at
     * once on the caller's thread. Otherwise the callback is first detached from any other task,
     * then a disk or server task is started. If a live task already exists for the key, the
     * callback is moved onto it instead.
     */
    public void loadImage(ImageHint image, Callback callback) {
        if (!StringUtil.hasText(image.getPath())) return;

        String cacheKey = getCacheKey(image);
        AsyncImageLoader task = tasks.get(cacheKey);

        if (task == null || task.isCancelled() || task.isFinished()) {
            if (cacheEnabled && bitmapCache != null) {
                Bitmap bitmap = bitmapCache.get(cacheKey);
                if (bitmap != null) {
                    callback.onImageLoaded(bitmap);
                    return;
                }
            }
            // Since a view reuses one ViewCallback, this drops the view from an earlier, different
            // request and cancels that task if nothing else waits on it. No onCancel is sent here.
            detachCallback(callback);
            if (isInCache(image)) {
                task = new AsyncCacheLoader(image, callback);
                tasks.put(cacheKey, task);
                mCacheThreadPool.execute(task);
            } else {
                task = new AsyncServerLoader(image, callback);
                tasks.put(cacheKey, task);
                mServerThreadPool.execute(task);
            }
        } else {
            // Removes the callback from the first other task holding it, with onCancel, before
            // joining the shared task.
            cancelLoadExcludingTask(callback, task);
            synchronized (task.callbacks) {
                task.callbacks.add(callback);
            }
        }
    }

    /**
     * Meant for warming the disk cache. A file already on disk is reported with a null bitmap and
     * no decode. Otherwise the download runs on the additional pool, so preloads do not occupy the
     * visible-load threads.
     */
    public void preloadImage(ImageHint image, Callback callback) {
        String cacheKey = getCacheKey(image);
        AsyncImageLoader task = tasks.get(cacheKey);

        if (task == null || task.isCancelled() || task.isFinished()) {
            if (isInCache(image)) {
                callback.onImageLoaded(null);
            } else {
                task = new AsyncServerLoader(image, callback);
                tasks.put(cacheKey, task);
                mServerAdditionalPool.execute(task);
            }
        } else {
            cancelLoadExcludingTask(callback, task);
            synchronized (task.callbacks) {
                task.callbacks.add(callback);
            }
        }
    }

    /**
     * Stops at the first task that held the callback, relying on a callback being attached to at
     * most one task.
     */
    public boolean cancelLoad(Callback callback) {
        AsyncImageLoader tasksCopy[] = tasks.values().toArray(new AsyncImageLoader[tasks.size()]);
        for (AsyncImageLoader task : tasksCopy) {
            if (cancel(task, callback))
                return true;
        }
        return false;
    }

    /**
     * Example: type "img", path hash 12345, scaling true, density 160 gives "img12345true_160".
     * Scaling and source density are part of the key because they change the decoded pixel size.
     */
    private String getCacheKey(ImageHint image) {
        return image.getUrlType() + String.valueOf(image.getPath().hashCode()) + image.isScaleToScreenDPI()+ "_" + image.getSrcDensity();
    }

    /**
     * Same parts as the memory key, in another order, as a file name: "cache_img_true_12345_160"
     * for the example above.
     */
    private String getCacheFileName(ImageHint image) {
        return "cache_" + image.getUrlType() + "_" + image.isScaleToScreenDPI() + "_" + image.getPath().hashCode() + "_" + image.getSrcDensity();
    }

    public boolean isInCache(ImageHint info) {
        if (!cacheEnabled)
            return false;

        String fileName = getCacheFileName(info);
        File dir = context.getCacheDir();
        return new File(dir, fileName).exists();
    }

    /**
     * Checks memory first and falls back to decoding the disk file. Any bitmap decoded from disk
     * is put back into memory. A missing file yields null, not an exception.
     */
    public Bitmap getFromCache(ImageHint info) {
        if (!cacheEnabled)
            return null;

        String cacheKey = getCacheKey(info);

        Bitmap img = null;

        if (bitmapCache != null) {
            img = bitmapCache.get(cacheKey);
        }

        if (img == null) {
            String fileName = getCacheFileName(info);
            File dir = context.getCacheDir();
            FileInputStream in = null;
            try {
                in = new FileInputStream(new File(dir, fileName));
                // Scaling is off because the stored PNG already holds the pixels as they were
                // decoded from the server.
                img = BitmapFactory.decodeStream(in, null, getDecodeOptions(false, info.getSrcDensity()));
                if (bitmapCache != null && img != null) {
                    bitmapCache.put(cacheKey, img);
                }
            } catch (FileNotFoundException e) {
                img = null;
            } finally {
                IOUtil.close(in);
            }
        }

        return img;
    }

    /**
     * inTempStorage gives the decoder a 16 KiB scratch buffer. With scaling on, the bitmap is
     * resized from srcDensity to the screen density. Example: source 160 on a 320 dpi screen
     * doubles each dimension.
     */
    private BitmapFactory.Options getDecodeOptions(boolean scaleToScreenDPI, int srcDensity) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPurgeable = true;
        opts.inInputShareable = false;
        opts.inTempStorage = new byte[16 * 1024];

        if (scaleToScreenDPI) {
            opts.inScaled = true;
            opts.inDensity = srcDensity;
            opts.inScreenDensity = dm.densityDpi;
            opts.inTargetDensity = dm.densityDpi;
        }

        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

        return opts;
    }

    /**
     * Returns true whenever the view had a registered callback, even if no task was holding it.
     */
    public boolean cancelLoad(ImageView view) {
        ViewCallback callback = getViewCallback(view);
        return cancelViewCallback(callback);
    }

    private void detachCallback(Callback callback) {
        AsyncImageLoader tasksCopy[] = tasks.values().toArray(new AsyncImageLoader[tasks.size()]);
        for (AsyncImageLoader task : tasksCopy) {
            // A task that finishes while the copy is taken leaves a null at its end, as in cancel.
            if (task == null)
                continue;
            boolean emptied;
            synchronized (task.callbacks) {
                emptied = task.callbacks.remove(callback) && task.callbacks.isEmpty();
            }
            if (emptied) {
                task.cancel();
            }
        }
    }

    /**
     * Like cancelLoad(Callback), but skips the task the callback is about to join so it is not
     * cancelled by mistake.
     */
    private boolean cancelLoadExcludingTask(Callback callback, AsyncImageLoader excludeTask) {
        AsyncImageLoader tasksCopy[] = tasks.values().toArray(new AsyncImageLoader[tasks.size()]);
        for (AsyncImageLoader task : tasksCopy) {
            if (task != excludeTask) {
                if (cancel(task, callback))
                    return true;
            }
        }

        return false;
    }

    /**
     * Binds one ImageView to an optional user callback and registers itself in viewCallbacks on
     * creation.
     */
    private static final class ViewCallback implements Callback {

        private ImageView view;
        private Callback callback;

        public ViewCallback(ImageView view) {
            this.view = view;
            viewCallbacks.add(ViewCallback.this);
        }

        public ViewCallback(ImageView view, Callback callback) {
            this(view);
            this.callback = callback;
        }

        /**
         * Leaves the registry first, then applies the bitmap at most once. Clearing view under the
         * view's lock stops a later onCancel or a duplicate delivery from touching the view again.
         * A null bitmap leaves the current image in place, and the user callback still gets the
         * result.
         */
        @Override
        public void onImageLoaded(Bitmap image) {
            viewCallbacks.remove(this);

            final ImageView viewToUpdate = this.view;
            if (viewToUpdate != null) {
                synchronized (viewToUpdate) {
                    if (view != null) {
                        view = null;
                        if (image != null) {
                            viewToUpdate.setImageBitmap(image);
                        }

                        if (viewToUpdate.isDrawingCacheEnabled())
                            viewToUpdate.destroyDrawingCache();
                    }
                }
            }

            if (this.callback != null) {
                callback.onImageLoaded(image);
            }
        }

        /**
         * Blanks the view so it does not keep showing an image from an older request, then
         * forwards the cancel.
         */
        @Override
        public void onCancel() {
            ImageView viewToUpdate = this.view;

            if (viewToUpdate != null) {
                synchronized (viewToUpdate) {
                    if (view != null) {
                        view = null;
                        viewToUpdate.setImageDrawable(null);
                        viewToUpdate.destroyDrawingCache();
                    }
                }
            }

            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    /**
     * Reuses the view's existing callback so the detach logic in loadImage can find it on other
     * tasks by identity. A null callback keeps the one already attached.
     */
    private ViewCallback getOrCreateViewCallback(ImageView view, Callback callback) {
        ViewCallback viewCallback = getViewCallback(view);
        if (viewCallback == null)
            viewCallback = new ViewCallback(view, callback);
        else {
            if (callback != null)
                viewCallback.callback = callback;
        }

        return viewCallback;
    }

    /**
     * Compares views by reference, working on a copy of the set taken under its lock.
     */
    private ViewCallback getViewCallback(ImageView view) {
        synchronized (viewCallbacks) {
            final Set<ViewCallback> callbacks = new HashSet<>(viewCallbacks);
            for (ViewCallback callback : callbacks) {
                if (callback.view == view) {
                    return callback;
                }
            }
        }
        return null;
    }

    private boolean cancelViewCallback(ViewCallback callback) {
        if (callback != null) {
            viewCallbacks.remove(callback);
            cancelLoad(callback);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null entries can come from the toArray copy. The callback gets onCancel only if this task
     * held it. A task left with no callbacks is cancelled even when it never held this one.
     */
    private boolean cancel(AsyncImageLoader task, Callback callback) {
        if (task == null || task.isCancelled())
            return false;

        boolean cancelled = task.callbacks.remove(callback);
        if (cancelled) {
            callback.onCancel();
        }
        if (task.callbacks.size() == 0) {
            task.cancel();
        }
        return cancelled;
    }

    public interface Callback {
        void onImageLoaded(Bitmap image);

        void onCancel();
    }

    /**
     * Downloads over HttpURLConnection and follows redirects itself, keeping the count of hops.
     */
    private class AsyncServerLoader extends AsyncImageLoader {

        HttpGet request;

        public AsyncServerLoader(ImageHint image, Callback callback) {
            super(image, callback);
        }

        @Override
        protected Bitmap getBitmap(ImageHint image) {
            return getBitmap(image, 0);
        }

        /**
         * Returns null once 10 redirects have been followed. Cancellation is checked before
         * connecting, before reading the body and after decoding. A cancel after decoding still
         * leaves the bitmap in memory and its disk save queued. Errors are logged and give null.
         */
        private Bitmap getBitmap(ImageHint image, int redirectsCount) {
            Log.d(LOG_TAG, "Load image from server: " + image.getPath());

            if(redirectsCount >= 10) {
                Log.d(LOG_TAG, "Max redirects reached: " + redirectsCount);
                return null;
            }

            Bitmap img = null;

            HttpURLConnection urlConnection = null;

            InputStream in = null;
            String imageUrl;
            if(TextUtils.isEmpty(image.getUrlType())) {
                imageUrl = image.getPath();
            } else {
                // A non-empty URL type selects a prefix that is put before the path; without one
                // the path is used as a full URL.
                imageUrl = UrlPrefixes.get(image.getUrlType()) + image.getPath();
            }
            try {
                Log.d(LOG_TAG, "Start loading: " + imageUrl);
                request = new HttpGet(imageUrl);

                if (isCancelled())
                    return null;

                URL url = new URL(imageUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.connect();

                int responseCode = urlConnection.getResponseCode();
                if(responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                    // The Location header becomes a new hint with no URL type and scaling off. The
                    // redirected image is therefore decoded at its own size and cached under that
                    // hint's keys.
                    img = getBitmap(new ImageHint(null, urlConnection.getHeaderField("Location"), false), redirectsCount + 1);
                    return img;
                } else {
                    if (isCancelled()) {
                        Log.d(LOG_TAG, "Cancelled: " + imageUrl);
                        return null;
                    }

                    in = urlConnection.getInputStream();

                    img = BitmapFactory.decodeStream(in, null, getDecodeOptions(image.isScaleToScreenDPI(), image.getSrcDensity()));

                    if (img != null && bitmapCache != null)
                        bitmapCache.put(getCacheKey(image), img);

                    if (img != null) {
                        // The disk write runs later on the additional pool and holds the bitmap
                        // only weakly. If it has been collected by then, the save is skipped.
                        final WeakReference<Bitmap> bmpRef = new WeakReference<>(img);
                        mServerAdditionalPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                saveImageToCache(image, bmpRef.get());
                            }
                        });
                    }

                    if (isCancelled()) {
                        Log.d(LOG_TAG, "Cancelled after save: " + imageUrl);
                        return null;
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Image loading failed.", e);
            } finally {
                IOUtil.close(in);
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            Log.d(LOG_TAG, ((img == null) ? "Failure: " : "Success: ") + imageUrl);
            return img;
        }

        /**
         * Writes the bitmap as PNG under the hint's cache file name. Then, at most once per check
         * interval, it starts a trim of the whole cache directory.
         */
        private void saveImageToCache(ImageHint image, Bitmap img) {
            if (img != null) {
                FileOutputStream out = null;
                try {
                    String fileName = getCacheFileName(image);
                    File dir = context.getCacheDir();
                    out = new FileOutputStream(new File(dir, fileName));
                    img.compress(Bitmap.CompressFormat.PNG, 75, out);

                    if (canCheckCacheDir()) {
                        trimCacheSizeAsync(dir);
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Save to cache error.");
                } finally {
                    IOUtil.close(out);
                }
            } else {
                Log.d(LOG_TAG, "Save to cache enqueued, but bitmap already collected.");
            }
        }

        /**
         * Sets the flag read between the steps of getBitmap, then aborts the request object if one
         * was built.
         */
        @Override
        public void cancel() {
            super.cancel();
            if (request != null) {
                request.abort();
            }
        }
    }

    /**
     * Used only when isInCache found the file. A memory hit still returns before the file is
     * decoded.
     */
    private class AsyncCacheLoader extends AsyncImageLoader {

        public AsyncCacheLoader(ImageHint image, Callback callback) {
            super(image, callback);
        }

        @Override
        protected Bitmap getBitmap(ImageHint image) {
            Log.d(LOG_TAG, "Load image from cache: " + image.getPath());
            return getFromCache(image);
        }
    }

    /**
     * Runs once on a pool thread. The handler is created with the task, so results are delivered
     * on the thread that called loadImage or preloadImage.
     */
    private abstract class AsyncImageLoader implements Runnable {

        private boolean finished = false;
        private boolean cancelled = false;
        private LoadHandler handler = new LoadHandler(this);
        /**
         * Guarded by its own lock when other threads add to it or remove from it. The task is
         * cancelled once it becomes empty.
         */
        HashSet<Callback> callbacks = new HashSet<>();
        private ImageHint imageInfo;

        public AsyncImageLoader(ImageHint imageInfo, Callback callback) {
            callbacks.add(callback);
            this.imageInfo = imageInfo;
        }

        protected abstract Bitmap getBitmap(ImageHint image);

        @Override
        public void run() {
            String cacheKey = getCacheKey(imageInfo);
            try {
                if (isCancelled())
                    return;

                // The result travels as a strong reference, so it reaches the callbacks even if
                // the memory cache does not hold it.
                final Bitmap bitmap = getBitmap(imageInfo);

                if (!isCancelled()) {
                    // finished is set before the task leaves the map, so a loadImage that still
                    // sees this task starts a new one rather than joining a task that will not
                    // deliver again.
                    finished = true;
                    tasks.remove(cacheKey);

                    Message message = Message.obtain();
                    message.obj = bitmap;
                    handler.sendMessage(message);
                }
            } catch (Throwable throwable) {
                Crittercism.logHandledException(throwable);
                Log.e(LOG_TAG, "failed to load image", throwable);
                if (!finished) {
                    // An empty message carries a null bitmap, so waiting callbacks still hear that
                    // the load ended.
                    handler.sendMessage(Message.obtain());
                }
                return;
            } finally {
                // Runs on every exit, including a cancel and the early return in catch. It frees
                // the key for new loads and unregisters the task's view callbacks.
                tasks.remove(cacheKey);
                if (callbacks != null) {
                    final HashSet<Callback> callbacksCopy;
                    synchronized (callbacks) {
                        callbacksCopy = new HashSet<>(callbacks);
                    }
                    for (Callback callback : callbacksCopy) {
                        viewCallbacks.remove(callback);
                    }
                }
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isFinished() {
            return finished;
        }

        public void cancel() {
            Log.d(LOG_TAG, "Load " + imageInfo.getPath() + " cancelled");
            this.cancelled = true;
        }
    }

    private static class LoadHandler extends Handler {

        private AsyncImageLoader loader;

        public LoadHandler(AsyncImageLoader task) {
            this.loader = task;
        }

        /**
         * Runs on the handler's thread. A task cancelled after posting its result delivers
         * nothing, and each remaining callback gets the same bitmap.
         */
        @Override
        public void handleMessage(Message msg) {
            if (!loader.isCancelled()) {
                for (ImageLoader.Callback callback : loader.callbacks) {
                    callback.onImageLoaded((Bitmap) msg.obj);
                }
            }
        }
    }
}
