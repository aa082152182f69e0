/*
 * Keeps a per-playlist map of downloaded audio files (AudioCacheMap) and runs background services
 * that download files, save, load and merge those maps, and record finished downloads. Callers
 * reach it through a binder or through start intents, which onStartCommand dispatches by action
 * string. Worker services report back over LocalBroadcastManager to four inner receivers
 * registered in onCreate. Those receivers update cacheMap, the pending-download set and the
 * foreground notification, then rebroadcast AudioCache.broadcast.* events to the app. A static
 * registry keyed by cache file name shares maps outside this instance, lastChangeTime against
 * lastSaveTime decides when a save is due, and activeDownloads counts foreground holds that
 * finishActiveDownload releases.
 */
package com.ixlevan.usarock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaylistLoader {
    /**
     * Name of the cache file that cacheMap belongs to, and empty until switchCacheFile first sets
     * one. Download intents carry it so receivers can tell whether a result belongs to the active
     * map.
     */
    private String currentFileName = "";
    /**
     * A cache file waiting to be loaded once the running save ends. The saver receiver loads and
     * clears it after any save outcome, and loadCache clears it when that same file is started
     * directly.
     */
    private String nextFileName = "";
    /**
     * File that AudioCacheSaver is currently writing. startSaving ignores a second request for the
     * same name, and saver broadcasts are acted on only when they name it.
     */
    private String savingFileName;
    /**
     * File a normal (non-merge) load is running for. It de-duplicates loadCache requests, and
     * loader broadcasts are matched against it.
     */
    private String loadingFileName;

    private AudioCacheMap cacheMap;
    /**
     * Compared by hasUnsavedChanges. Status changes and completed loads stamp lastChangeTime,
     * while only a confirmed save stamps lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Static registry of maps by cache file name, created lazily in registerCacheMap.
     * ConcurrentHashMap rejects null keys and values, so a null map is turned into a removal there
     * rather than stored.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Passed as the size argument to every AudioCacheMap this service creates, and exposed through
     * getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Preference keys become this prefix plus a cache file name. markNotFound sets them, and
     * mergeCacheFile reads them to skip files the loader could not find.
     */
    private static final String PREF_PREFIX_NOT_FOUND = "notfound_";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs handed to FileDownloader whose outcome has not been handled yet. It is null rather than
     * empty when nothing is pending. download() uses it to ignore repeat requests, and receivers
     * use it to decide whether to release a foreground hold.
     */
    private Set<String> pendingDownloads;
    /**
     * Outstanding foreground holds. Every download() call past the pending check adds one before
     * any test that can fail, each finishActiveDownload removes one, and foreground ends at zero.
     */
    private int activeDownloads;

    LocalBroadcastManager broadcastManager;

    /**
     * Attached to every map this service creates or adopts. A successful delete becomes a DELETED
     * broadcast; a failed one becomes an ERROR broadcast with a localized message naming the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String key, String targetPath, boolean isSuccess) {
            if (isSuccess) {
                broadcastDeleted(key, targetPath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, targetPath));
            }
        }
    };


    /**
     * Stamping lastChangeTime here is what makes hasUnsavedChanges true, so the next saveIfChanged
     * writes the map. The change is also broadcast and passed on to the optional listener.
     */
    private PlaylistLoader.StatusListener statusListener = new PlaylistLoader.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState cacheState) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, cacheState);
            if (listener != null) {
                listener.onStatusChanged(key, cacheState);
            }
        }
    };

    /**
     * Optional extra listener; null is allowed and checked before each forward.
     */
    private PlaylistLoader.StatusListener listener;


    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Building a map here means cacheMap is non-null from construction. onCreate keeps it and only
     * attaches statusListener, which this constructor-built map does not get.
     */
    public AudioCacheService() {
        super();

        cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. The id "audio_cache" must match the
        // one getNotificationBuilder passes. The channel has low importance, is hidden on the lock
        // screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing or EMPTY map. The status listener is attached in every case, because
        // without it status changes would neither stamp lastChangeTime nor be broadcast.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered at most once per instance. These null checks pair with
        // onDestroy, which unregisters each receiver and nulls it. This filter covers the five
        // FileDownloader results that FileDownloaderReceiver handles.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usarock.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlevan.usarock.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixlevan.usarock.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlevan.usarock.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlevan.usarock.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usarock.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixlevan.usarock.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlevan.usarock.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // No save is in flight when the service starts.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usarock.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixlevan.usarock.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixlevan.usarock.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlevan.usarock.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // No load is in flight when the service starts.
                loadingFileName = "";
            }
        }

        // AudioCacheUpdater results arrive after saveDownloadedEntry records a download into a
        // cache file that is not current.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usarock.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixlevan.usarock.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlevan.usarock.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing beyond getting the service started. START_NOT_STICKY means
        // the system does not recreate the service after killing it.
        String action = intent.getAction();
        if (action.equals("com.ixlevan.usarock.AudioCache.action.START")) {
        } else if (action.equals("com.ixlevan.usarock.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.ixlevan.usarock.extra.FILENAME");
            // An absent or empty FILENAME falls back to currentFileName when one is set. Example:
            // SAVE_CACHE with no extra after switchCacheFile("rock.dat") saves "rock.dat".
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED true, the save runs only when lastChangeTime is newer than
            // lastSaveTime; false saves unconditionally.
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlevan.usarock.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.ixlevan.usarock.AudioCache.action.LOAD_CACHE")) {
            // Same fallback to currentFileName as for saving. loadCache then ignores empty names
            // and names already loading.
            String fileName = intent.getStringExtra("com.ixlevan.usarock.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        } else if (action.equals("com.ixlevan.usarock.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.ixlevan.usarock.AudioCache.action.DOWNLOAD")) {
            // Passes the URI, the overwrite and autoplay flags and the optional PendingIntent to
            // download(); its result is dropped here.
            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT");
            download(intent.getStringExtra("com.ixlevan.usarock.extra.FROM_URI"),
                    intent.getBooleanExtra("com.ixlevan.usarock.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.ixlevan.usarock.extra.AUTOPLAY", false),
                    autoplayIntent);
        } else if (action.equals("com.ixlevan.usarock.AudioCache.action.DELETE")) {
            // Removes the local file for the URI through deleteCacheFile, whose result is also
            // dropped.
            deleteCacheFile(intent.getStringExtra("com.ixlevan.usarock.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers go first so no worker result reaches the map during teardown. The saver
        // receiver is gone before saveIfChanged runs, so the outcome of that final save is not
        // seen by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cacheMap and currentFileName are still set, since startSaving hands both
        // to AudioCacheSaver.
        saveIfChanged();

        // The map can stay reachable through the static registry after this service ends.
        // Detaching the listeners stops later changes from calling back into it.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Null or empty names are ignored, and a null map removes the entry. Example:
     * registerCacheMap("a", m) then registerCacheMap("a", null) leaves no entry for "a".
     */
    public static void registerCacheMap(String cacheFileName, AudioCacheMap iCacheMap) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (iCacheMap != null) {
                    cacheMaps.put(cacheFileName, iCacheMap);
                } else {
                    cacheMaps.remove(cacheFileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything is registered, or for an unknown
     * name.
     */
    public static AudioCacheMap getCacheMap(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(cacheFileName);
        }
        return null;
    }

    /**
     * Static and given an explicit context, so the loader receiver can call it with the outer
     * service. apply() writes the flag asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_PREFIX_NOT_FOUND + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Always saves the current map, under whatever name the caller gives.
     */
    private void saveCache(String cacheFileName) {
        startSaving(cacheFileName, cacheMap);
    }

    /**
     * Needs a non-empty name and a map, with no save already running for that same name. The
     * intent carries only the file name, so registering the map first is what makes it findable
     * under that name through getCacheMap. startForegroundService obliges the started service to
     * call startForeground soon on Android O and later.
     */
    private void startSaving(String cacheFileName, AudioCacheMap iCacheMap) {
        if (cacheFileName != null && cacheFileName.length() > 0 && iCacheMap != null
                && !cacheFileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(cacheFileName, iCacheMap);
            intent.putExtra("com.ixlevan.usarock.extra.FILENAME", cacheFileName);
            // Set before the service starts, so a repeat request for this file while it saves is
            // ignored.
            savingFileName = cacheFileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Skips null or empty names and a file that is already loading. The result comes back to
     * AudioCacheLoaderReceiver.
     */
    final void loadCache(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0
            && !cacheFileName.equals(loadingFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.ixlevan.usarock.extra.FILENAME", cacheFileName);
            loadingFileName = cacheFileName;
            startService(loadIntent);
            // If this is the queued file, the queue is cleared so the saver receiver does not
            // start it a second time.
            if (cacheFileName.equals(nextFileName)) {
                nextFileName = "";
            }
        }
    }

    /**
     * A null name throws on length(), an empty name does nothing, and the current name is a no-op.
     * With no current file yet, the target is adopted with merging on, so items gathered before
     * any file was chosen fold into it. Otherwise the outgoing map is registered under its old
     * name and saved before the target is adopted without merging. Example: current "a", switch to
     * "b", "a" is saved, then "b" is taken from the registry or loaded. With cacheMap null, no
     * save happens.
     */
    public final void switchCacheFile(String cacheFileName) {
        if (cacheFileName.length() > 0) {
            if (cacheMap != null) {
                if (cacheFileName.equals(currentFileName)) {
                    return;
                } else if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentCache(cacheFileName, true);
                    return;
                }
                registerCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            setCurrentCache(cacheFileName, false);
        }
    }

    public final void mergeCacheFile(String cacheFileName) {
        if (cacheFileName.length() > 0) {
            boolean notFound = false;
            if (cacheFileName.length() > 0) {
                // A file the loader earlier reported missing for a merge is not requested again.
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean(PREF_PREFIX_NOT_FOUND + cacheFileName, false);
                }
            }
            // Merge loads are not tracked in loadingFileName, so they neither block nor are
            // blocked by a normal load. Their LOADED result is handled by mergeAndDeleteCache.
            if (!notFound && !cacheFileName.equals(currentFileName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.ixlevan.usarock.extra.FILENAME", cacheFileName);
                loadIntent.putExtra("com.ixlevan.usarock.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * With no map registered under the name, a fresh empty map is registered at once and a load is
     * started. When LOADED arrives for the current file, the receiver calls this method again with
     * merging on, and the registered map is found. With a registered map, it is adopted, its
     * listeners are reattached, and the outgoing items may be merged into it. currentFileName is
     * updated last in both branches.
     */
    private void setCurrentCache(String cacheFileName, boolean mergeExistingItems) {
        AudioCacheMap iCacheMap = getCacheMap(cacheFileName);
        if (iCacheMap == null) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(cacheFileName, cacheMap);
            loadCache(cacheFileName);
        } else {
            iCacheMap.deleteListener = deleteListener;
            iCacheMap.statusListener = statusListener;
            if (mergeExistingItems) {
                // No merge when there is nothing to merge, or when the registered map is already
                // the current one.
                if (cacheMap != null && iCacheMap != cacheMap) {
                    iCacheMap.merge(cacheMap);
                }
            }
            cacheMap = iCacheMap;
        }
        currentFileName = cacheFileName;
    }

    /**
     * Only for a file other than the current one that has a map registered under its name,
     * otherwise false. The current items are merged into that map, which becomes the current map
     * under currentFileName. Its file on disk is then deleted in the background and marked not
     * found, and its registry entry is removed. A true result makes the receiver stamp a change
     * and broadcast LOADED, so the merged map is saved later.
     */
    private boolean mergeAndDeleteCache(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0
                && !cacheFileName.equals(currentFileName)) {
            AudioCacheMap iCacheMap = getCacheMap(cacheFileName);
            if (iCacheMap != null) {
                if (iCacheMap != null) {
                    iCacheMap.deleteListener = deleteListener;
                    iCacheMap.statusListener = statusListener;
                    if (iCacheMap != cacheMap && cacheMap != null) {
                        iCacheMap.merge(cacheMap);
                    }
                    cacheMap = iCacheMap;
                    registerCacheMap(currentFileName, cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The callback ignores the outcome, so a failed delete goes unreported.
                File cacheFile = getFileStreamPath(cacheFileName);
                String absolutePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    FileDeleter t = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onDeleted(final boolean isSuccess) {
                        }
                    });
                    t.execute(absolutePath);
                }
                // Marking it keeps mergeCacheFile from requesting this file again.
                markNotFound(this, cacheFileName);
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    if (cacheMaps != null) {
                        cacheMaps.remove(cacheFileName);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Plain download: no overwrite, no autoplay and no intent.
     */
    public final boolean requestDownload(String fromURI) {
        return download(fromURI, false, false, null);
    }

    /**
     * Each call raises the hold count. Every call reuses the same notification id, so all
     * downloads share one notification.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns true in three cases: the URI is already pending (no new hold), the file is already
     * on disk (hold released at once), or a FileDownloader job was started (hold kept until a
     * receiver releases it). Returns false when there is no map, the URI is empty, or the network
     * is unavailable.
     */
    public final boolean download(String fromURI, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isPendingDownload(fromURI)) {
            return true;
        }

        // Foreground starts before any check, so each path below that does not enqueue a job must
        // call finishActiveDownload.
        Notification notification = getNotificationBuilder().setContentText("").build();
        startDownloadForeground(notification);

        if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
            // If the file is already cached and present, report it as ready.
            if (!overwrite && cacheMap.isCached(fromURI)) {
                String targetPath = cacheMap.getPath(fromURI);
                File targetFile = new File(targetPath);
                if (targetFile.exists()) {
                    cacheMap.setStatus(fromURI, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromURI, targetPath);
                    finishActiveDownload();
                    return true;
                }
            }
            // Nothing is queued without a network.
            if (NetworkState.isAvailable()) {
                // Enqueue the download.
                cacheMap.setStatus(fromURI, CacheItem.CacheState.QUEUED);
                // The target directory is created on demand; mkdirs just returns false when it
                // already exists.
                new File(cacheMap.getDirectory()).mkdirs();
                // Storing the generated name first means getPath below returns the destination for
                // this URI.
                String fileName = cacheMap.createFileName(fromURI);
                cacheMap.setFileName(fromURI, fileName);

                Intent dIntent = new Intent(this, FileDownloader.class);
                dIntent.putExtra("com.ixlevan.usarock.extra.FROM_URI", fromURI);
                dIntent.putExtra("com.ixlevan.usarock.extra.TO_PATH", cacheMap.getPath(fromURI));
                dIntent.putExtra("com.ixlevan.usarock.extra.ACCEPT_HEADER", "audio/*");
                dIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY", autoplay);
                // The download is tagged with the cache file current now, so receivers can still
                // route the result correctly if the current file changes before it ends.
                dIntent.putExtra("com.ixlevan.usarock.extra.AUDIO_CACHE_FILENAME", currentFileName);
                dIntent.putExtra("com.ixlevan.usarock.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    dIntent.putExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The downloader always receives false here; the overwrite argument only decides
                // whether an existing entry is reused above.
                dIntent.putExtra("com.ixlevan.usarock.extra.OVERWRITE", false);

                ArrayList<String> bannedMimes = new ArrayList<String>();
                bannedMimes.add("text/html");
                dIntent.putStringArrayListExtra("com.ixlevan.usarock.extra.UNACCEPTABLE_MIME_TYPES", bannedMimes);

                startService(dIntent);
                // Recorded after the service starts. Repeat calls for this URI now return true
                // without starting a second job.
                addPendingDownload(fromURI);
                return true;
            }
        }

        // Returns false when no map is present, the URI is empty, or the network is unavailable.
        // The foreground count raised above is settled before returning.
        finishActiveDownload();
        return false;
    }

    /**
     * Acts only on QUEUED or DOWNLOADING items, and is otherwise a no-op. The downloader's
     * CANCELLED broadcast later updates status and releases the hold.
     */
    public final void cancelDownload(String fromURI) {
        if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(fromURI);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.ixlevan.usarock.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ixlevan.usarock.extra.FROM_URI", fromURI);
                long timestamp = System.currentTimeMillis();
                intent.putExtra("com.ixlevan.usarock.extra.TIMESTAMP", timestamp);
                intent.putExtra("com.ixlevan.usarock.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns false unless there is a map, a non-empty URI, an available network, and a cached
     * entry for the URI. It returns true once deletion is started or the entry is reset, before
     * the file is gone, and also when the cached path is empty, in which case nothing changes.
     */
    public final boolean deleteCacheFile(final String fromURI) {
        if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
            if (NetworkState.isAvailable()) {
                if (cacheMap.isCached(fromURI)) {
                    final String targetPath = cacheMap.getPath(fromURI);
                    if (targetPath != null && targetPath.length() > 0) {
                        File targetFile = new File(targetPath);
                        if (targetFile.exists()) {
                            FileDeleter t = new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public final void onDeleted(final boolean isSuccess) {
                                    if (isSuccess) {
                                        cacheMap.setDownloaded(fromURI, false);
                                        cacheMap.setStatus(fromURI, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromURI, targetPath);
                                    } else {
                                        broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, targetPath));
                                    }
                                }
                            });
                            t.execute(targetPath);
                        } else {
                            // A missing file counts as already deleted: the entry is reset without
                            // a DELETED broadcast.
                            cacheMap.setDownloaded(fromURI, false);
                            cacheMap.setStatus(fromURI, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Item setters below are silently ignored while no map is present.
     */
    public final void setItemProgress(String fromURI, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromURI, progress);
        }
    }

    public final void setItemProgressStatus(String fromURI, int progress, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(fromURI, progress, status);
        }
    }

    public final void setItemFlag(String fromURI, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromURI, flag);
        }
    }

    public final void setItemStatus(String fromURI, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromURI, status);
        }
    }

    /**
     * Getters below fall back to "", an empty item or false when no map is present.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    public final CacheItem getCacheItem(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromURI);
        }
        return CacheItem.emptyItem();
    }

    /**
     * Uses cacheMap.contains, the same test the downloader receiver uses to decide whether a
     * result belongs to this map.
     */
    public final boolean isDownloaded(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.contains(fromURI);
        }
        return false;
    }

    public final boolean isCached(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromURI);
        }
        return false;
    }

    public final String getCachePath(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromURI);
        }
        return "";
    }

    public final String getCacheFileName(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.getFileName(fromURI);
        }
        return "";
    }

    /**
     * Prefers the last '/' and uses '\' only when no '/' exists. Example: "/data/x/song.mp3" gives
     * "song.mp3"; "song.mp3" is returned unchanged; null gives "".
     */
    private static String baseName(String path) {
        if (path == null) {
            return "";
        }
        int lastSlashPos = path.lastIndexOf('/');
        if (lastSlashPos < 0) {
            lastSlashPos = path.lastIndexOf('\\');
        }
        return lastSlashPos >= 0 ? path.substring(lastSlashPos + 1) : path;
    }

    /**
     * Records a finished download into a cache file that is not current, through
     * AudioCacheUpdater. Nothing happens if any argument is null or empty. All extras of the
     * download intent, including AUTOPLAY and AUTOPLAY_INTENT, are copied first, and then the
     * three keys below are overwritten. The result comes back to AudioCacheUpdaterReceiver.
     */
    private void saveDownloadedEntry(String cacheFileName, String fromURI, String targetPath, Intent downloadIntent) {
        if (cacheFileName != null && !cacheFileName.isEmpty() && fromURI != null && !fromURI.isEmpty() &&
                targetPath != null && !targetPath.isEmpty()) {
            final Intent intent = new Intent("com.ixlevan.usarock.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (downloadIntent != null) {
                intent.putExtras(downloadIntent.getExtras());
            }
            intent.putExtra("com.ixlevan.usarock.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            intent.putExtra("com.ixlevan.usarock.extra.KEY", fromURI);
            intent.putExtra("com.ixlevan.usarock.extra.PATH", targetPath);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A result is handled when its download was tagged with the current file or its URI already
     * has an entry in the current map. The action checks are independent ifs, but each action
     * matches only one of them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean inCurrentCache = false;
            String cacheFileName = intent.getStringExtra("com.ixlevan.usarock.extra.AUDIO_CACHE_FILENAME");
            if (cacheFileName != null && cacheFileName.equals(currentFileName)) {
                inCurrentCache = true;
            }

            if ("com.ixlevan.usarock.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.ixlevan.usarock.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    // Adding to the pending set is idempotent, so a DOWNLOADING for a URI already
                    // pending changes nothing there.
                    if (inCurrentCache || cacheMap.contains(fromURI)) {
                        String targetPath = intent.getStringExtra("com.ixlevan.usarock.extra.TO_PATH");
                        cacheMap.setStatus(fromURI, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromURI);
                        broadcastDownloading(fromURI, targetPath);
                    }
                }
            }

            if ("com.ixlevan.usarock.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.ixlevan.usarock.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (inCurrentCache || cacheMap.contains(fromURI)) {
                        String targetPath = intent.getStringExtra("com.ixlevan.usarock.extra.TO_PATH");
                        cacheMap.setDownloaded(fromURI, true);
                        cacheMap.setStatus(fromURI, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.ixlevan.usarock.extra.AUTOPLAY", false);
                        // Autoplay fires here only for the current cache. For other cache files it
                        // waits until AudioCacheUpdater has recorded the entry.
                        if (autoplay && inCurrentCache) {
                            PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // wasPending is read before removal. The hold is released when the
                        // download was tagged current or was pending. Example: download() for the
                        // current file gives pending plus hold 1; DOWNLOADED removes it, the count
                        // reaches 0, saveIfChanged runs and foreground stops.
                        boolean wasPending = isPendingDownload(fromURI);
                        boolean removeFromPendingSet = inCurrentCache || wasPending;
                        removePendingDownload(fromURI);
                        broadcastDownloaded(fromURI, targetPath);
                        if (removeFromPendingSet) {
                            finishActiveDownload();
                        }
                    }

                    // Results tagged for another cache file are recorded there even when the URI
                    // has an entry in the current map. Because the pending entry was removed
                    // above, the updater's later SAVED broadcasts again but does not release a
                    // second hold.
                    if (!inCurrentCache) {
                        String targetPath = intent.getStringExtra("com.ixlevan.usarock.extra.TO_PATH");
                        saveDownloadedEntry(cacheFileName, fromURI, targetPath, intent);
                    }
                }
            }

            if ("com.ixlevan.usarock.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.ixlevan.usarock.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (inCurrentCache || cacheMap.contains(fromURI)) {
                        // Both counts default to 0 when absent.
                        long receivedTotalBytes = intent.getLongExtra("com.ixlevan.usarock.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ixlevan.usarock.extra.TOTAL_BYTES", 0);

                        String targetPath = intent.getStringExtra("com.ixlevan.usarock.extra.TO_PATH");
                        String fileName = "";
                        if (targetPath != null) {
                            fileName = baseName(targetPath);
                        }

                        // Only the shared notification changes here; the map is left untouched.
                        Notification notification = getNotificationBuilder().setContentText(fileName)
                                .setProgress((int) totalBytes, (int) receivedTotalBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // CANCELLED sets the status and releases a hold only when tagged current or still
            // pending.
            if ("com.ixlevan.usarock.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.ixlevan.usarock.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (inCurrentCache || cacheMap.contains(fromURI)) {
                        cacheMap.setStatus(fromURI, CacheItem.CacheState.CANCELLED);
                        boolean wasPending = isPendingDownload(fromURI);
                        boolean removeFromPendingSet = inCurrentCache || wasPending;
                        if (removeFromPendingSet) {
                            removePendingDownload(fromURI);
                            finishActiveDownload();
                        }
                    }
                }
            }

            if ("com.ixlevan.usarock.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.ixlevan.usarock.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (inCurrentCache || cacheMap.contains(fromURI)) {
                        cacheMap.setStatus(fromURI, CacheItem.CacheState.ERROR);
                        // A non-empty message is broadcast without a file extra; otherwise the
                        // generic error is sent.
                        String errMessage = intent.getStringExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE");
                        if (errMessage != null && errMessage.length() > 0) {
                            broadcastErrorMessage(errMessage);
                        } else {
                            broadcastError();
                        }
                        boolean wasPending = isPendingDownload(fromURI);
                        boolean removeFromPendingSet = inCurrentCache || wasPending;
                        if (removeFromPendingSet) {
                            removePendingDownload(fromURI);
                            finishActiveDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Results are matched against savingFileName, so stale or foreign saves are ignored. Every
     * outcome clears the in-flight name and starts any queued load, so a load waiting on a save
     * runs whether the save worked or not. Only SAVED stamps lastSaveTime, so after a cancel or
     * error hasUnsavedChanges stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usarock.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlevan.usarock.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            }

            if ("com.ixlevan.usarock.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlevan.usarock.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            }

            if ("com.ixlevan.usarock.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlevan.usarock.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Merge loads go to mergeAndDeleteCache. A normal load is adopted only if its file is still
     * current, so a load for a file switched away from is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usarock.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlevan.usarock.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixlevan.usarock.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeAndDeleteCache(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Adopting with merging on keeps items gathered while the load ran.
                        setCurrentCache(fileName, true);
                        if (fileName.equals(nextFileName)) {
                            nextFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                    // Clears the marker for normal loads even when the file is no longer current,
                    // so a later loadCache of that name is not blocked.
                    if (!mergeAndDelete && fileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            }

            if ("com.ixlevan.usarock.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlevan.usarock.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            if ("com.ixlevan.usarock.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlevan.usarock.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlevan.usarock.extra.MERGE_AND_DELETE", false);
                // A missing merge source is marked so mergeCacheFile will not request it again. A
                // missing normal load only sends a generic error if it is the tracked load.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            if ("com.ixlevan.usarock.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlevan.usarock.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlevan.usarock.extra.MERGE_AND_DELETE", false);
                // Merge errors are ignored and the file is not marked, so a later mergeCacheFile
                // call retries it.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * SAVED fires autoplay whatever the current file is, then broadcasts DOWNLOADED. It releases a
     * hold only if the URI is still pending. CANCELLED and ERROR only release a pending hold.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usarock.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromURI = intent.getStringExtra("com.ixlevan.usarock.extra.KEY");
                if (fromURI != null && fromURI.length() > 0) {
                    String targetPath = intent.getStringExtra("com.ixlevan.usarock.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.ixlevan.usarock.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.ixlevan.usarock.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPendingDownload(fromURI)) {
                        removePendingDownload(fromURI);
                        broadcastDownloaded(fromURI, targetPath);
                        finishActiveDownload();
                    } else {
                        broadcastDownloaded(fromURI, targetPath);
                    }
                }
            }

            if ("com.ixlevan.usarock.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.ixlevan.usarock.extra.KEY");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isPendingDownload(fromURI)) {
                        removePendingDownload(fromURI);
                        finishActiveDownload();
                    }
                }
            }

            if ("com.ixlevan.usarock.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.ixlevan.usarock.extra.KEY");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isPendingDownload(fromURI)) {
                        removePendingDownload(fromURI);
                        finishActiveDownload();
                    }
                }
            }
        }
    }

    /**
     * The FILE extra carries whatever key the status listener received. The state is sent as its
     * enum name string.
     */
    final void broadcastStatusChange(String cacheFileName, CacheItem.CacheState cacheState) {
        Intent i = new Intent();
        i.setAction("com.ixlevan.usarock.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixlevan.usarock.extra.STATUS", cacheState.name());
        i.putExtra("com.ixlevan.usarock.extra.FILE", cacheFileName);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloading(String fromURI, String targetPath) {
        Intent i = new Intent();
        i.setAction("com.ixlevan.usarock.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixlevan.usarock.extra.FROM_URI", fromURI);
        i.putExtra("com.ixlevan.usarock.extra.TO_PATH", targetPath);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(String fromURI, String targetPath) {
        Intent i = new Intent();
        i.setAction("com.ixlevan.usarock.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixlevan.usarock.extra.FROM_URI", fromURI);
        i.putExtra("com.ixlevan.usarock.extra.TO_PATH", targetPath);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String fileName) {
        Intent i = new Intent();
        i.setAction("com.ixlevan.usarock.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixlevan.usarock.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * ERROR is also sent by both broadcastErrorMessage overloads. This one sets FILE to "" and
     * sends no message, so listeners must tolerate either extra being absent.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usarock.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usarock.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The two-argument form adds FILE; the one-argument form below omits it.
     */
    final void broadcastErrorMessage(String cacheFileName, String errMessage) {
        Intent i = new Intent();
        i.setAction("com.ixlevan.usarock.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE", errMessage);
        i.putExtra("com.ixlevan.usarock.extra.FILE", cacheFileName);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastErrorMessage(String errMessage) {
        Intent i = new Intent();
        i.setAction("com.ixlevan.usarock.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixlevan.usarock.extra.ERROR_MESSAGE", errMessage);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String fileName) {
        Intent i = new Intent();
        i.setAction("com.ixlevan.usarock.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixlevan.usarock.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastSaved(String fileName) {
        Intent i = new Intent();
        i.setAction("com.ixlevan.usarock.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixlevan.usarock.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String fromURI, String targetPath) {
        Intent i = new Intent();
        i.setAction("com.ixlevan.usarock.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixlevan.usarock.extra.FROM_URI", fromURI);
        i.putExtra("com.ixlevan.usarock.extra.TO_PATH", targetPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Distinct from DOWNLOADED, so listeners can tell that no transfer took place.
     */
    final void broadcastAlreadyInCache(String fromURI, String targetPath) {
        Intent i = new Intent();
        i.setAction("com.ixlevan.usarock.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixlevan.usarock.extra.FROM_URI", fromURI);
        i.putExtra("com.ixlevan.usarock.extra.TO_PATH", targetPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Checks for unsaved changes in the cache and saves them if necessary.
     */
    private void saveIfChanged() {
        // startSaving still skips an empty currentFileName or a save already running for it.
        if (hasUnsavedChanges()) {
            long currentTime = System.currentTimeMillis();
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Indicates whether there are unsaved changes in the cache.
     *
     * @return <code>true</code> if there are unsaved changes; <code>false</code>, otherwise.
     */
    private boolean hasUnsavedChanges() {
        // Both times start at 0, so a new instance reports no changes until a status change or a
        // load. A change in the same millisecond as the last save is not counted.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The set is created lazily and reset to null when emptied, so the null check in
     * isPendingDownload also covers "empty".
     */
    private void addPendingDownload(String fromURI) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromURI);
    }

    private void removePendingDownload(String fromURI) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromURI);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    private boolean isPendingDownload(String fromURI) {
        return pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI);
    }

    /**
     * Clamped at zero so extra releases cannot push the count negative. At zero, unsaved changes
     * are saved, and stopForeground(true) also removes the notification. Example: two downloads
     * give count 2; the first finish leaves 1 and stays foreground; the second gives 0, then save
     * and stop.
     */
    private void finishActiveDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Built once and reused. Each caller's setContentText or setProgress changes this shared
     * builder, so earlier progress stays until overwritten. The channel id matches the one created
     * in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

}
