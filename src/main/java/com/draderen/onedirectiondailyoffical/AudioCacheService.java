/*
 * Tracks downloaded audio for a set of named cache files: one AudioCacheMap is current at a time,
 * and work on it is handed to other services (FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read a map by file name, AudioCacheUpdater records a download in a
 * cache file that is no longer current). Requests arrive through the CacheManager methods or as
 * start intents. Each worker's result comes back as a local broadcast, which an inner receiver
 * turns into map updates and AudioCache.* broadcasts for the rest of the app. A static registry
 * keeps maps by file name across service instances, activeDownloads keeps the service in the
 * foreground with a progress notification while requests are outstanding, and lastChangeTime
 * against lastSaveTime decides whether a save is needed. onCreate must run first, since it sets up
 * the broadcast manager, notification channel and receivers that every other path uses.
 */
package com.draderen.onedirectiondailyoffical;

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

/**
 * Callers reach an instance either by binding, which hands out a LocalBinder wrapping it, or by
 * start intents decoded in onStartCommand. Both paths end in the public methods below, which act
 * on whichever map cacheMap holds at that moment.
 */
public class AudioCacheService extends Service implements CacheManager {
   /**
    * Static, so the maps stay registered by file name after this service is destroyed and
    * recreated. ConcurrentHashMap accepts neither null keys nor null values, which is why
    * registerMap removes the entry for a null map and ignores null names.
    */
   private static Map<String, AudioCacheMap> cacheMaps;
   /**
    * URIs sent to the downloader, or reported by it as downloading, whose result has not yet been
    * handled. addPending creates the set lazily, and it is set back to null whenever the last
    * entry is removed, so every reader checks for null first; isPending wraps that check.
    */
   private Set<String> pendingDownloads;
   /**
    * Name under which cacheMap is registered, saved and tagged onto download requests; empty until
    * switchCache or switchTo sets it.
    */
   private String currentFileName = "";
   /**
    * When non-empty, a loader for this name starts as soon as the running save reports saved,
    * cancelled or error.
    */
   private String pendingFileName = "";
   /**
    * Name the saver is currently writing, or empty when idle. startSaver refuses a second save of
    * the same name, and saver results for any other name are ignored. It stays null until onCreate
    * sets it to "".
    */
   private String savingFileName;
   /**
    * Same role for the loader: startLoader refuses a second load of this name, and plain loader
    * results for any other name are ignored.
    */
   private String loadingFileName;
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   /**
    * Set in onCreate. Every broadcast and receiver registration in this class goes through it, so
    * none of them may run before onCreate.
    */
   LocalBroadcastManager localBroadcastManager;
   /**
    * If set, it is told of each status change after the STATUS_CHANGE broadcast has gone out.
    */
   private CacheManager.StatusListener externalListener;
   /**
    * Download requests handed to the downloader whose result has not yet been counted back. While
    * it is above zero the service stays in the foreground. Each result handler clamps it at zero,
    * saves changes and leaves the foreground once it reaches zero.
    */
   private int activeDownloads;
   private NotificationManager notificationManager;
   /**
    * Built once and reused, so each progress update edits the same notification instead of
    * starting from a fresh builder.
    */
   private NotificationCompat.Builder notificationBuilder;
   /**
    * Wall-clock milliseconds. lastSaveTime is the start time of the last confirmed save,
    * saveStartTime the start of the save in flight, and lastChangeTime the last status change or
    * load; hasUnsavedChanges compares the first and the last.
    */
   private long lastSaveTime;
   private long saveStartTime;
   private long lastChangeTime;

   /**
    * A null or empty name is ignored, both for adding and for removing. The registry is created on
    * first use and never cleared here, so entries outlive the service instance.
    */
   public static void registerMap(String fileName, AudioCacheMap map) {
      if(fileName != null && fileName.length() > 0) {
         if(cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
         }

         if(cacheMaps != null) {
            // A non-null map replaces any map already stored under the same name.
            if(map != null) {
               cacheMaps.put(fileName, map);
            } else {
               cacheMaps.remove(fileName);
            }
         }
      }
   }

   /**
    * Returns null for a null or empty name, before any map has been registered, or for a name that
    * was never registered or has since been removed.
    */
   public static AudioCacheMap findMap(String fileName) {
      if(fileName != null && fileName.length() > 0 && cacheMaps != null) {
         return cacheMaps.get(fileName);
      } else {
         return null;
      }
   }

   /**
    * Called when the active download count reaches zero and from onDestroy. It saves under
    * currentFileName, so with an empty current name startSaver drops the request.
    */
   private void saveIfChanged() {
      if(this.hasUnsavedChanges()) {
         this.startSaver(this.currentFileName, this.cacheMap);
      }

   }

   /**
    * The flag is keyed per file name, for example "notfound_a.dat" for "a.dat". apply() writes
    * asynchronously.
    */
   private static void markNotFound(Context context, String fileName) {
      if(fileName != null && fileName.length() > 0) {
         // mergeCache reads the same "AudioCacheService" preference file, so a name flagged here
         // is never merged again by this service.
         SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putBoolean("notfound_" + fileName, true);
               editor.apply();
            }
         }
      }

   }

   /**
    * Skipped when the name is empty, the map is null, or a save of that name is already in flight.
    * Saves of two different names can overlap, but savingFileName then holds only the later name,
    * so only that save's result is handled by AudioCacheSaverReceiver.
    */
   private void startSaver(String fileName, AudioCacheMap map) {
      if(fileName != null && fileName.length() > 0 && map != null && !fileName.equals(this.savingFileName)) {
         Intent intent = new Intent(this, AudioCacheSaver.class);
         // The intent carries only the file name, so the map is first put in the static registry
         // under that name.
         registerMap(fileName, map);
         intent.putExtra("com.example.onedirectiondailyoffical.extra.FILENAME", fileName);
         this.savingFileName = fileName;
         // Taken just before the saver starts; when SAVED arrives for this name it becomes
         // lastSaveTime.
         this.saveStartTime = System.currentTimeMillis();
         // A foreground-service start, which on Android 8 and later obliges the started service to
         // call startForeground soon after starting.
         ContextCompat.startForegroundService(this, intent);
      }

   }

   /**
    * Makes the map registered under fileName current, or creates an empty one and starts a loader
    * when none is registered yet. Example: with "b.dat" registered and merge true, b's map takes
    * this service's listeners, merges the current map into itself and replaces it. With "c.dat"
    * unregistered, a new empty map is registered and the loader is asked to fill it.
    * currentFileName changes in both cases.
    */
   private void switchTo(String fileName, boolean merge) {
      AudioCacheMap map = findMap(fileName);
      if(map == null) {
         // The constructor takes only mapListener, so statusListener has to be set separately.
         this.cacheMap = new AudioCacheMap(this.mapListener);
         this.cacheMap.statusListener = this.statusListener;
         registerMap(fileName, this.cacheMap);
         this.startLoader(fileName);
      } else {
         map.mapListener = this.mapListener;
         map.statusListener = this.statusListener;
         // The identity check keeps a map from merging into itself when fileName already names the
         // current map.
         if(merge && this.cacheMap != null && map != this.cacheMap) {
            map.merge(this.cacheMap);
         }

         this.cacheMap = map;
      }

      this.currentFileName = fileName;
   }

   private boolean hasUnsavedChanges() {
      boolean changed;
      // Both times start at 0, so a fresh service reports nothing to save until a status change or a load.
      // lastSaveTime moves only when the saver confirms a save, to the time that save started. A
      // change in the same millisecond as a confirmed save's start counts as saved.
      if(this.lastChangeTime > this.lastSaveTime) {
         // Example: a change at 1000 after a save that started at 900 gives true; a confirmed save
         // started at 1000 gives false.
         changed = true;
      } else {
         changed = false;
      }

      return changed;
   }

   /**
    * Channel id "audio_cache" is created in onCreate on Android 8 and later. The notification is
    * ongoing and alerts only on its first post, so the frequent progress updates stay silent.
    */
   private NotificationCompat.Builder getNotificationBuilder() {
      if(this.notificationBuilder == null) {
         this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
      }

      return this.notificationBuilder;
   }

   /**
    * Saves the current map under the given name, which need not be currentFileName. A SAVE_CACHE
    * intent naming another file writes the current map to that file.
    */
   private void saveCache(String fileName) {
      this.startSaver(fileName, this.cacheMap);
   }

   /**
    * An ArraySet ignores duplicates, so a URI both requested and reported as downloading is held
    * once.
    */
   private void addPending(String key) {
      if(this.pendingDownloads == null) {
         this.pendingDownloads = new ArraySet<>();
      }

      this.pendingDownloads.add(key);
   }

   /**
    * These setters do nothing once cacheMap is null, which it is after onDestroy. The getters
    * below return false, "" or CacheItem.empty() instead.
    */
   public final void setStatus(String key, CacheItem.Status status) {
      if(this.cacheMap != null) {
         this.cacheMap.setStatus(key, status);
      }

   }

   public final void setDownloadComplete(String key, boolean complete) {
      if(this.cacheMap != null) {
         this.cacheMap.setDownloadComplete(key, complete);
      }

   }

   public final void setProgress(String key, int value) {
      if(this.cacheMap != null) {
         this.cacheMap.setProgress(key, value);
      }

   }

   public final boolean isTracked(String key) {
      boolean tracked;
      if(this.cacheMap != null) {
         tracked = this.cacheMap.isTracked(key);
      } else {
         tracked = false;
      }

      return tracked;
   }

   public final boolean isDownloaded(String key) {
      boolean downloaded;
      if(this.cacheMap != null) {
         downloaded = this.cacheMap.isDownloaded(key);
      } else {
         downloaded = false;
      }

      return downloaded;
   }

   public final String getLocalPath(String key) {
      String path;
      if(this.cacheMap != null) {
         path = this.cacheMap.getLocalPath(key);
      } else {
         path = "";
      }

      return path;
   }

   public final CacheItem getCacheItem(String key) {
      CacheItem item;
      if(this.cacheMap != null) {
         item = this.cacheMap.getCacheItem(key);
      } else {
         item = CacheItem.empty();
      }

      return item;
   }

   /**
    * Skipped for an empty name or when the same name is already loading. Starting the pending name
    * here clears pendingFileName, so the saver receiver does not start it a second time.
    */
   final void startLoader(String fileName) {
      if(fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
         Intent intent = new Intent(this, AudioCacheLoader.class);
         intent.putExtra("com.example.onedirectiondailyoffical.extra.FILENAME", fileName);
         this.loadingFileName = fileName;
         // A plain startService, unlike the foreground start used for the saver.
         this.startService(intent);
         if(fileName.equals(this.pendingFileName)) {
            this.pendingFileName = "";
         }
      }

   }

   /**
    * Returns true when the URI is already pending (nothing is sent again), when a non-overwrite
    * request finds the file already on disk, or when a request was handed to the downloader.
    * Returns false with no map, an empty URI, or no network. An entry marked downloaded whose file
    * has vanished falls through and is fetched again.
    */
   public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
      boolean started;
      // isPending tolerates a null key, so this check can come before the null and empty URI check
      // below.
      if(this.isPending(uri)) {
         started = true;
      } else {
         if(this.cacheMap == null || uri == null || uri.length() <= 0) {
            return false;
         }

         if(!overwrite && this.cacheMap.isDownloaded(uri)) {
            String localPath = this.cacheMap.getLocalPath(uri);
            if((new File(localPath)).exists()) {
               // The entry goes to READY, and ALREADY_IN_CACHE is broadcast with the same FROM_URI
               // and TO_PATH extras a finished download carries. No foreground work starts, and
               // activeDownloads is not touched.
               this.cacheMap.setStatus(uri, CacheItem.Status.READY);
               Intent cachedIntent = new Intent();
               cachedIntent.setAction("com.example.onedirectiondailyoffical.AudioCache.broadcast.ALREADY_IN_CACHE");
               cachedIntent.addCategory("android.intent.category.DEFAULT");
               cachedIntent.putExtra("com.example.onedirectiondailyoffical.extra.FROM_URI", uri);
               cachedIntent.putExtra("com.example.onedirectiondailyoffical.extra.TO_PATH", localPath);
               this.localBroadcastManager.sendBroadcast(cachedIntent);
               return true;
            }
         }

         if(NetworkUtils.isAvailable()) {
            // Content text starts empty; PROGRESS broadcasts later fill in the file name. Each new
            // request calls startForeground again with the same id, which updates the one
            // notification.
            Notification notification = this.getNotificationBuilder().setContentText("").build();
            // Counted only once a request goes to the downloader, whose result counts it down.
            ++this.activeDownloads;
            this.startForeground(R.id.audio_download_notification, notification);
            // QUEUED is one of the two statuses cancelDownload accepts. The cache directory is
            // created before the downloader writes into it, and since the mkdirs result is not
            // checked, an existing directory is fine.
            this.cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
            (new File(this.cacheMap.getDirectory())).mkdirs();
            // The file name is stored in the map before getLocalPath is read below, so TO_PATH
            // points at the newly generated name.
            String fileName = this.cacheMap.generateFileName(uri);
            this.cacheMap.setFileName(uri, fileName);
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.example.onedirectiondailyoffical.extra.FROM_URI", uri);
            downloadIntent.putExtra("com.example.onedirectiondailyoffical.extra.TO_PATH", this.cacheMap.getLocalPath(uri));
            downloadIntent.putExtra("com.example.onedirectiondailyoffical.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.example.onedirectiondailyoffical.extra.AUTOPLAY", autoplay);
            // Tags the request with the cache file that is current now. When the result comes
            // back, FileDownloaderReceiver compares this tag with currentFileName to tell whether
            // the cache was switched in the meantime.
            downloadIntent.putExtra("com.example.onedirectiondailyoffical.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
            downloadIntent.putExtra("com.example.onedirectiondailyoffical.extra.TIMESTAMP", System.currentTimeMillis());
            // Added only when present; the receivers read it back as a parcelable that may be
            // null.
            if(autoplayIntent != null) {
               downloadIntent.putExtra("com.example.onedirectiondailyoffical.extra.AUTOPLAY_INTENT", autoplayIntent);
            }

            downloadIntent.putExtra("com.example.onedirectiondailyoffical.extra.OVERWRITE", false);
            // The downloader gets text/html in its list of MIME types that are unacceptable for
            // this request.
            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.example.onedirectiondailyoffical.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
            this.startService(downloadIntent);
            // Added only after the request is sent. A repeat call for the same URI then returns
            // true at the isPending check without counting it twice.
            this.addPending(uri);
            started = true;
         } else {
            started = false;
         }
      }

      return started;
   }

   /**
    * Default request: no overwrite, no autoplay.
    */
   public final boolean download(String uri) {
      return this.startDownload(uri, false, false, null);
   }

   /**
    * Only a QUEUED or DOWNLOADING entry gets a cancel request; other statuses and an empty URI are
    * ignored. The downloader's CANCELLED broadcast, handled in FileDownloaderReceiver, then
    * updates the status and the active count.
    */
   public final void cancelDownload(String uri) {
      if(this.cacheMap != null && uri != null && uri.length() > 0) {
         CacheItem.Status status = this.cacheMap.getStatus(uri);
         if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            // The four-argument Intent constructor sets the action, no data URI, and an explicit
            // FileDownloader target.
            Intent intent = new Intent("com.example.onedirectiondailyoffical.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.example.onedirectiondailyoffical.extra.FROM_URI", uri);
            intent.putExtra("com.example.onedirectiondailyoffical.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.example.onedirectiondailyoffical.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
            this.startService(intent);
         }

      }
   }

   /**
    * Returns true when a delete was started, or when the entry was reset because its file was
    * already gone. Returns false when any precondition fails: no map, empty URI, no network, or
    * entry not downloaded. A downloaded entry with an empty stored path also returns true without
    * changes.
    */
   public final boolean deleteCache(final String uri) {
      boolean handled = false;
      if(this.cacheMap != null && uri != null && uri.length() > 0 && NetworkUtils.isAvailable() && this.cacheMap.isDownloaded(uri)) {
         final String path = this.cacheMap.getLocalPath(uri);
         if(path != null && path.length() > 0) {
            if((new File(path)).exists()) {
               // The delete runs through FileDeleteTask, and the method returns true before the
               // outcome is known. The callback then reports it as DELETED or as an ERROR with the
               // unable_to_delete_file text.
               FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                  @Override
                  public final void onComplete(boolean success) {
                     if(success) {
                        // The callback reads cacheMap when it runs, so it updates whichever map is
                        // current at completion, not necessarily the one checked above.
                        AudioCacheService.this.cacheMap.setDownloadComplete(uri, false);
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                        AudioCacheService.this.broadcastDeleted(uri, path);
                     } else {
                        AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                     }

                  }
               });
               task.execute(path);
               return true;
            } else {
               // The file is already missing, so the entry is reset at once and no broadcast is
               // sent.
               this.cacheMap.setDownloadComplete(uri, false);
               this.cacheMap.setStatus(uri, CacheItem.Status.READY);
            }
         }

         handled = true;
      }

      return handled;
   }

   /**
    * Generic error: an empty FILE and no ERROR_MESSAGE extra, which lets listeners tell it from a
    * per-file error.
    */
   final void broadcastError() {
      Intent intent = new Intent();
      intent.setAction("com.example.onedirectiondailyoffical.AudioCache.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.example.onedirectiondailyoffical.extra.FILE", "");
      this.localBroadcastManager.sendBroadcast(intent);
   }

   final void broadcastErrorMessage(String file, String message) {
      Intent intent = new Intent();
      intent.setAction("com.example.onedirectiondailyoffical.AudioCache.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.example.onedirectiondailyoffical.extra.ERROR_MESSAGE", message);
      intent.putExtra("com.example.onedirectiondailyoffical.extra.FILE", file);
      this.localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * Like every broadcast here, it carries the DEFAULT category, so a receiver's filter must list
    * that category to match.
    */
   final void broadcastLoaded(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.example.onedirectiondailyoffical.AudioCache.broadcast.LOADED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.example.onedirectiondailyoffical.extra.FILENAME", fileName);
      this.localBroadcastManager.sendBroadcast(intent);
   }

   final void broadcastDownloaded(String uri, String path) {
      Intent intent = new Intent();
      intent.setAction("com.example.onedirectiondailyoffical.AudioCache.broadcast.DOWNLOADED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.example.onedirectiondailyoffical.extra.FROM_URI", uri);
      intent.putExtra("com.example.onedirectiondailyoffical.extra.TO_PATH", path);
      this.localBroadcastManager.sendBroadcast(intent);
   }

   final void broadcastDeleted(String uri, String path) {
      Intent intent = new Intent();
      intent.setAction("com.example.onedirectiondailyoffical.AudioCache.broadcast.DELETED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.example.onedirectiondailyoffical.extra.FROM_URI", uri);
      intent.putExtra("com.example.onedirectiondailyoffical.extra.TO_PATH", path);
      this.localBroadcastManager.sendBroadcast(intent);
   }

   final void broadcastCancelled(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.example.onedirectiondailyoffical.AudioCache.broadcast.CANCELLED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.example.onedirectiondailyoffical.extra.FILENAME", fileName);
      this.localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * Nothing happens for an empty name or for the current one, and a null name fails at length().
    * A named current cache has its map re-registered and saved under the old name before switching
    * without merge. An unnamed current cache is switched with merge instead, so its items move
    * into the target map when one is already registered. With no map, as after onDestroy, it just
    * switches.
    */
   public final void switchCache(String fileName) {
      if(fileName.length() > 0) {
         if(this.cacheMap != null) {
            if(fileName.equals(this.currentFileName)) {
               return;
            }

            if(this.currentFileName != null && this.currentFileName.length() > 0) {
               // Re-registering first means both the saver started next and a later switch back
               // find this map under the old name.
               registerMap(this.currentFileName, this.cacheMap);
               this.saveCache(this.currentFileName);
            } else {
               this.switchTo(fileName, true);
               return;
            }
         }

         this.switchTo(fileName, false);
      }

   }

   /**
    * Asks the loader to read another cache file and fold it into the current cache; the result
    * lands in the merge branch of AudioCacheLoaderReceiver. Names flagged not-found and the
    * current name are skipped, and a null name fails at length(). No loadingFileName guard
    * applies, so repeated calls each start a loader.
    */
   public final void mergeCache(String fileName) {
      if(fileName.length() > 0) {
         boolean notFound = false;
         if(fileName.length() > 0) {
            SharedPreferences preferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(preferences != null) {
               notFound = preferences.getBoolean("notfound_" + fileName, false);
            }
         }

         if(!notFound && !fileName.equals(this.currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.onedirectiondailyoffical.extra.FILENAME", fileName);
            // AudioCacheLoaderReceiver checks MERGE_AND_DELETE on the loader's broadcasts to pick
            // its merge branch.
            intent.putExtra("com.example.onedirectiondailyoffical.extra.MERGE_AND_DELETE", true);
            this.startService(intent);
         }
      }

   }

   /**
    * False for a null key or when no download is pending.
    */
   final boolean isPending(String key) {
      boolean pending = false;
      if(this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key)) {
         pending = true;
      }

      return pending;
   }

   @Override
   public void onCreate() {
      // Order matters here: localBroadcastManager must exist before any receiver is registered,
      // and the channel must exist before startDownload calls startForeground.
      super.onCreate();
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         // The id must match the "audio_cache" channel used by getNotificationBuilder.
         NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
         // VISIBILITY_SECRET hides the notification on a secure lock screen.
         channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
         // Besides hiding it on a secure lock screen, the channel shows no badge, light or
         // vibration, and IMPORTANCE_LOW makes no sound.
         channel.setShowBadge(false);
         channel.enableLights(false);
         channel.enableVibration(false);
         this.notificationManager.createNotificationChannel(channel);
      }

      // The field initializer already built a map; it is replaced only when null or the shared
      // EMPTY instance.
      if(this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
         this.cacheMap = new AudioCacheMap(this.mapListener);
      }

      // statusListener is declared after cacheMap and field initializers run in declaration order,
      // so the listener can only be attached here.
      this.cacheMap.statusListener = this.statusListener;
      if(this.downloaderReceiver == null) {
         IntentFilter downloaderFilter = new IntentFilter("com.example.onedirectiondailyoffical.FileDownloader.broadcast.DOWNLOADED");
         downloaderFilter.addAction("com.example.onedirectiondailyoffical.FileDownloader.broadcast.DOWNLOADING");
         downloaderFilter.addAction("com.example.onedirectiondailyoffical.FileDownloader.broadcast.PROGRESS");
         downloaderFilter.addAction("com.example.onedirectiondailyoffical.FileDownloader.broadcast.CANCELLED");
         downloaderFilter.addAction("com.example.onedirectiondailyoffical.FileDownloader.broadcast.ERROR");
         downloaderFilter.addCategory("android.intent.category.DEFAULT");
         this.downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
         if(this.downloaderReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
         }
      }

      if(this.saverReceiver == null) {
         IntentFilter saverFilter = new IntentFilter("com.example.onedirectiondailyoffical.AudioCacheSaver.broadcast.SAVED");
         saverFilter.addAction("com.example.onedirectiondailyoffical.AudioCacheSaver.broadcast.CANCELLED");
         saverFilter.addAction("com.example.onedirectiondailyoffical.AudioCacheSaver.broadcast.ERROR");
         saverFilter.addCategory("android.intent.category.DEFAULT");
         this.saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
         if(this.saverReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.saverReceiver, saverFilter);
            // Registering the saver receiver moves savingFileName from null to "", so no stale
            // name blocks startSaver.
            this.savingFileName = "";
         }
      }

      if(this.loaderReceiver == null) {
         IntentFilter loaderFilter = new IntentFilter("com.example.onedirectiondailyoffical.AudioCacheLoader.broadcast.LOADED");
         loaderFilter.addAction("com.example.onedirectiondailyoffical.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
         loaderFilter.addAction("com.example.onedirectiondailyoffical.AudioCacheLoader.broadcast.CANCELLED");
         loaderFilter.addAction("com.example.onedirectiondailyoffical.AudioCacheLoader.broadcast.ERROR");
         loaderFilter.addCategory("android.intent.category.DEFAULT");
         this.loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
         if(this.loaderReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
            // Same reset for the loader, so startLoader accepts any name.
            this.loadingFileName = "";
         }
      }

      // Results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads tagged
      // with another cache file.
      if(this.updaterReceiver == null) {
         IntentFilter updaterFilter = new IntentFilter("com.example.onedirectiondailyoffical.AudioCacheUpdater.broadcast.SAVED");
         updaterFilter.addAction("com.example.onedirectiondailyoffical.AudioCacheUpdater.broadcast.CANCELLED");
         updaterFilter.addAction("com.example.onedirectiondailyoffical.AudioCacheUpdater.broadcast.ERROR");
         updaterFilter.addCategory("android.intent.category.DEFAULT");
         this.updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
         if(this.updaterReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // The action is read without a null check, so each start intent must carry one. START only
      // makes sure the service is created; SET_ITEM and unknown actions are ignored.
      String action = intent.getAction();
      if(!action.equals("com.example.onedirectiondailyoffical.AudioCache.action.START")) {
         boolean onlyIfChanged;
         String fileName;
         if(action.equals("com.example.onedirectiondailyoffical.AudioCache.action.SAVE_CACHE")) {
            fileName = intent.getStringExtra("com.example.onedirectiondailyoffical.extra.FILENAME");
            // An empty FILENAME falls back to the current name; if that is empty too, startSaver
            // drops the request.
            if((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
               fileName = this.currentFileName;
            }

            onlyIfChanged = intent.getBooleanExtra("com.example.onedirectiondailyoffical.extra.ONLY_IF_CHANGED", false);
            // Example: ONLY_IF_CHANGED true with lastChangeTime 500 and lastSaveTime 500 skips the
            // save. Without the flag the save runs even when nothing changed.
            if(!onlyIfChanged || this.hasUnsavedChanges()) {
               this.saveCache(fileName);
            }
         } else if(action.equals("com.example.onedirectiondailyoffical.AudioCache.action.LOAD_CACHE")) {
            fileName = intent.getStringExtra("com.example.onedirectiondailyoffical.extra.FILENAME");
            // Same fallback to the current name; startLoader drops an empty one.
            if((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
               fileName = this.currentFileName;
            }

            this.startLoader(fileName);
         } else if(!action.equals("com.example.onedirectiondailyoffical.AudioCache.action.SET_ITEM")) {
            if(action.equals("com.example.onedirectiondailyoffical.AudioCache.action.DOWNLOAD")) {
               String uri = intent.getStringExtra("com.example.onedirectiondailyoffical.extra.FROM_URI");
               boolean overwrite = intent.getBooleanExtra("com.example.onedirectiondailyoffical.extra.OVERWRITE", false);
               boolean autoplay = intent.getBooleanExtra("com.example.onedirectiondailyoffical.extra.AUTOPLAY", false);
               PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.onedirectiondailyoffical.extra.AUTOPLAY_INTENT");
               // The boolean result of startDownload is not passed back to whoever sent the
               // intent.
               this.startDownload(uri, overwrite, autoplay, autoplayIntent);
            } else if(action.equals("com.example.onedirectiondailyoffical.AudioCache.action.DELETE")) {
               String uri = intent.getStringExtra("com.example.onedirectiondailyoffical.extra.FROM_URI");
               this.deleteCache(uri);
            }
         }
      }

      // The system does not restart the service after killing it.
      return START_NOT_STICKY;
   }

   @Override
   public void onTaskRemoved(Intent intent) {
      super.onTaskRemoved(intent);
   }

   @Override
   public void onLowMemory() {
      super.onLowMemory();
   }

   @Override
   public void onDestroy() {
      // Receivers are removed first, and savingFileName is reset to "" before saveIfChanged, so
      // the final save starts even if a save of the same name was in flight. Its result can no
      // longer reach this instance.
      if(this.downloaderReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
         this.downloaderReceiver = null;
      }

      if(this.saverReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
         this.saverReceiver = null;
         this.savingFileName = "";
      }

      if(this.loaderReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
         this.loaderReceiver = null;
         this.loadingFileName = "";
      }

      if(this.updaterReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
         this.updaterReceiver = null;
      }

      this.saveIfChanged();
      // The map stays in the static registry after this instance ends, so its listeners are
      // cleared to stop it calling back into the destroyed service.
      if(this.cacheMap != null) {
         this.cacheMap.statusListener = null;
         this.cacheMap.mapListener = null;
      }

      this.cacheMap = null;
      super.onDestroy();
   }

   @Override
   public IBinder onBind(Intent intent) {
      // A new LocalBinder wrapping this instance is created on each bind.
      return new LocalBinder<>(this);
   }

   @Override
   public boolean onUnbind(Intent intent) {
      // Returning true asks the system to call onRebind when clients bind again after all have
      // unbound.
      return true;
   }

   /**
    * Both stay null until onCreate creates and registers them, and onDestroy sets them back to
    * null.
    */
   private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;
   private FileDownloaderReceiver downloaderReceiver;
   /**
    * Declared before cacheMap, so the cacheMap initializer below already sees this listener. It
    * turns a map-side file deletion into DELETED or into an ERROR with the unable_to_delete_file
    * text.
    */
   private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
      @Override
      public final void onFileDeleted(String key, String path, boolean success) {
         if(success) {
            AudioCacheService.this.broadcastDeleted(key, path);
         } else {
            AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
         }

      }
   };
   /**
    * Package-visible. switchTo and the merge branch of AudioCacheLoaderReceiver replace it, and
    * onDestroy sets it to null.
    */
   AudioCacheMap cacheMap = new AudioCacheMap(this.mapListener);
   /**
    * Every status change marks the cache dirty by moving lastChangeTime, which hasUnsavedChanges
    * later compares with lastSaveTime.
    */
   private StatusListener statusListener = new StatusListener() {
      @Override
      public final void onStatusChanged(String key, CacheItem.Status status) {
         AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
         Intent intent = new Intent();
         intent.setAction("com.example.onedirectiondailyoffical.AudioCache.broadcast.STATUS_CHANGE");
         intent.addCategory("android.intent.category.DEFAULT");
         // STATUS carries the enum constant's name, which CacheItem.Status.valueOf turns back into
         // the constant.
         intent.putExtra("com.example.onedirectiondailyoffical.extra.STATUS", status.name());
         intent.putExtra("com.example.onedirectiondailyoffical.extra.FILE", key);
         AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
         if(AudioCacheService.this.externalListener != null) {
            AudioCacheService.this.externalListener.onStatusChanged(key, status);
         }

      }
   };

   /**
    * Applies downloader results to the current map when the result is tagged with the current
    * cache file or its URI is tracked there. Finished downloads tagged with another cache file are
    * also forwarded to AudioCacheUpdater. PROGRESS only updates the notification, and only
    * CANCELLED, ERROR and DOWNLOADED count activeDownloads down.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Whether this result counts activeDownloads down; only the DOWNLOADED branch can clear
         // it.
         boolean countedDownload = true;
         String action = intent.getAction();
         String cacheFileName = intent.getStringExtra("com.example.onedirectiondailyoffical.extra.AUDIO_CACHE_FILENAME");
         boolean isCurrentCache;
         if(cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName)) {
            isCurrentCache = true;
         } else {
            isCurrentCache = false;
         }

         if("com.example.onedirectiondailyoffical.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String uri = intent.getStringExtra("com.example.onedirectiondailyoffical.extra.FROM_URI");
            // Also marks the URI pending, so a later startDownload call for it returns at once
            // instead of sending another request.
            if(uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.isTracked(uri))) {
               String path = intent.getStringExtra("com.example.onedirectiondailyoffical.extra.TO_PATH");
               AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
               AudioCacheService.this.addPending(uri);
               Intent downloadingIntent = new Intent();
               downloadingIntent.setAction("com.example.onedirectiondailyoffical.AudioCache.broadcast.DOWNLOADING");
               downloadingIntent.addCategory("android.intent.category.DEFAULT");
               downloadingIntent.putExtra("com.example.onedirectiondailyoffical.extra.FROM_URI", uri);
               downloadingIntent.putExtra("com.example.onedirectiondailyoffical.extra.TO_PATH", path);
               AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
            }
         }

         // A separate if rather than else-if, but the two actions differ, so at most one of the
         // two blocks runs.
         if("com.example.onedirectiondailyoffical.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String uri = intent.getStringExtra("com.example.onedirectiondailyoffical.extra.FROM_URI");
            if(uri != null && uri.length() > 0) {
               if(isCurrentCache || AudioCacheService.this.cacheMap.isTracked(uri)) {
                  String path = intent.getStringExtra("com.example.onedirectiondailyoffical.extra.TO_PATH");
                  AudioCacheService.this.cacheMap.setDownloadComplete(uri, true);
                  AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                  if(intent.getBooleanExtra("com.example.onedirectiondailyoffical.extra.AUTOPLAY", false)) {
                     PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.onedirectiondailyoffical.extra.AUTOPLAY_INTENT");
                     if(autoplayIntent != null) {
                        try {
                           autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                           // the autoplay target is gone; nothing to start
                        }
                     }
                  }

                  // Checked before the URI is removed from the pending set below. Example: a
                  // result tagged "old.dat" while "new.dat" is current, for a URI no longer
                  // pending, updates the map but is not counted down.
                  if(!isCurrentCache && !AudioCacheService.this.isPending(uri)) {
                     countedDownload = false;
                  }

                  if(AudioCacheService.this.pendingDownloads != null) {
                     AudioCacheService.this.pendingDownloads.remove(uri);
                     if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                     }
                  }

                  AudioCacheService.this.broadcastDownloaded(uri, path);
                  if(countedDownload) {
                     --AudioCacheService.this.activeDownloads;
                     // Reaching zero saves any changes and leaves the foreground;
                     // stopForeground(true) also removes the progress notification.
                     if(AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                     }
                  }
               }

               if(!isCurrentCache) {
                  // the download belongs to another cache file; let the updater record it there
                  String path = intent.getStringExtra("com.example.onedirectiondailyoffical.extra.TO_PATH");
                  // The updater needs the other cache file's name, the key and the path; if any is
                  // empty the result is not forwarded. Example: a result tagged "a.dat" while
                  // "b.dat" is current starts the updater for "a.dat" with the URI as KEY and the
                  // download path as PATH. Its reply arrives in AudioCacheUpdaterReceiver.
                  if(cacheFileName != null && !cacheFileName.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                     Intent updateIntent = new Intent("com.example.onedirectiondailyoffical.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                     if(intent != null) {
                        // All extras from the downloader, including AUTOPLAY and AUTOPLAY_INTENT,
                        // are copied before the explicit keys are added.
                        updateIntent.putExtras(intent.getExtras());
                     }

                     updateIntent.putExtra("com.example.onedirectiondailyoffical.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                     updateIntent.putExtra("com.example.onedirectiondailyoffical.extra.KEY", uri);
                     updateIntent.putExtra("com.example.onedirectiondailyoffical.extra.PATH", path);
                     ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                  }
               }
            }
         } else {
            if("com.example.onedirectiondailyoffical.FileDownloader.broadcast.PROGRESS".equals(action)) {
               String uri = intent.getStringExtra("com.example.onedirectiondailyoffical.extra.FROM_URI");
               if(uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.isTracked(uri))) {
                  long progressBytes = intent.getLongExtra("com.example.onedirectiondailyoffical.extra.PROGRESS_BYTES", 0L);
                  long totalBytes = intent.getLongExtra("com.example.onedirectiondailyoffical.extra.TOTAL_BYTES", 0L);
                  String path = intent.getStringExtra("com.example.onedirectiondailyoffical.extra.TO_PATH");
                  String displayName;
                  if(path != null) {
                     // A backslash is searched for only when there is no
                     // slash. For example, "/a/b/song.mp3" shows "song.mp3".
                     int separatorIndex = path.lastIndexOf('/');
                     if(separatorIndex < 0) {
                        separatorIndex = path.lastIndexOf('\\');
                     }

                     if(separatorIndex >= 0) {
                        displayName = path.substring(separatorIndex + 1);
                     } else {
                        displayName = path;
                     }
                  } else {
                     displayName = "";
                  }

                  // A missing TOTAL_BYTES reads as 0, and with a maximum of 0 and indeterminate
                  // false no progress bar is shown.
                  Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(displayName).setProgress((int)totalBytes, (int)progressBytes, false).build();
                  // Notifying with the id that startForeground used updates the foreground
                  // notification in place.
                  AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
               }
            } else if("com.example.onedirectiondailyoffical.FileDownloader.broadcast.CANCELLED".equals(action)) {
               String uri = intent.getStringExtra("com.example.onedirectiondailyoffical.extra.FROM_URI");
               if(uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.isTracked(uri))) {
                  AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                  // As in the DOWNLOADED branch, only downloads tagged with the current cache or
                  // still pending are counted down.
                  if(isCurrentCache || AudioCacheService.this.isPending(uri)) {
                     if(AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(uri);
                        if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                           AudioCacheService.this.pendingDownloads = null;
                        }
                     }

                     --AudioCacheService.this.activeDownloads;
                     if(AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                     }
                  }
               }
            } else if("com.example.onedirectiondailyoffical.FileDownloader.broadcast.ERROR".equals(action)) {
               String uri = intent.getStringExtra("com.example.onedirectiondailyoffical.extra.FROM_URI");
               if(uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.isTracked(uri))) {
                  AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                  String message = intent.getStringExtra("com.example.onedirectiondailyoffical.extra.ERROR_MESSAGE");
                  // A non-empty message is forwarded with the URI as FILE; otherwise the generic
                  // error without a file is sent.
                  if(message != null && message.length() > 0) {
                     Intent errorIntent = new Intent();
                     errorIntent.setAction("com.example.onedirectiondailyoffical.AudioCache.broadcast.ERROR");
                     errorIntent.addCategory("android.intent.category.DEFAULT");
                     errorIntent.putExtra("com.example.onedirectiondailyoffical.extra.ERROR_MESSAGE", message);
                     errorIntent.putExtra("com.example.onedirectiondailyoffical.extra.FILE", uri);
                     AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                  } else {
                     AudioCacheService.this.broadcastError();
                  }

                  if(isCurrentCache || AudioCacheService.this.isPending(uri)) {
                     if(AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(uri);
                        if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                           AudioCacheService.this.pendingDownloads = null;
                        }
                     }

                     --AudioCacheService.this.activeDownloads;
                     if(AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Handles saver results only for the name in savingFileName; a result for another name is
    * dropped. Each handled outcome clears savingFileName and starts the loader for pendingFileName
    * if one is waiting. Only SAVED moves lastSaveTime, so after a cancelled or failed save the
    * cache stays dirty and the next saveIfChanged tries again.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.example.onedirectiondailyoffical.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String fileName = intent.getStringExtra("com.example.onedirectiondailyoffical.extra.FILENAME");
            if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
               // A change made while the saver ran may have missed the file, so it stays unsaved.
               AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
               Intent savedIntent = new Intent();
               savedIntent.setAction("com.example.onedirectiondailyoffical.AudioCache.broadcast.SAVED");
               savedIntent.addCategory("android.intent.category.DEFAULT");
               savedIntent.putExtra("com.example.onedirectiondailyoffical.extra.FILENAME", fileName);
               AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
               AudioCacheService.this.savingFileName = "";
               if(AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                  AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                  // startLoader already clears pendingFileName when it starts that load. This line
                  // also clears it when startLoader skipped the load because the same name was
                  // already loading.
                  AudioCacheService.this.pendingFileName = "";
               }
            }
         } else if("com.example.onedirectiondailyoffical.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.example.onedirectiondailyoffical.extra.FILENAME");
            if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
               AudioCacheService.this.broadcastCancelled(fileName);
               AudioCacheService.this.savingFileName = "";
               if(AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                  AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                  AudioCacheService.this.pendingFileName = "";
               }
            }
         } else if("com.example.onedirectiondailyoffical.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.example.onedirectiondailyoffical.extra.FILENAME");
            if(fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
               AudioCacheService.this.broadcastError();
               AudioCacheService.this.savingFileName = "";
               if(AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                  AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                  AudioCacheService.this.pendingFileName = "";
               }
            }
         }

      }
   }

   /**
    * Handles loader results. A plain LOADED result is applied only when its name is still current,
    * and the map registered under that name then becomes current. A MERGE_AND_DELETE result folds
    * the current map into the loaded one instead. Failed merge loads never broadcast an error.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.example.onedirectiondailyoffical.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.example.onedirectiondailyoffical.extra.FILENAME");
            if(fileName == null || fileName.length() <= 0) {
               return;
            }

            // The merge branch does not consult loadingFileName, because mergeCache never sets it.
            if(intent.getBooleanExtra("com.example.onedirectiondailyoffical.extra.MERGE_AND_DELETE", false)) {
               if(fileName != null && fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFileName)) {
                  // If nothing is registered under the merged name, the result is dropped without
                  // a broadcast.
                  AudioCacheMap loadedMap = AudioCacheService.findMap(fileName);
                  if(loadedMap != null) {
                     loadedMap.mapListener = AudioCacheService.this.mapListener;
                     loadedMap.statusListener = AudioCacheService.this.statusListener;
                     if(loadedMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                        loadedMap.merge(AudioCacheService.this.cacheMap);
                     }

                     // The loaded map, now holding the current items as well, becomes the current
                     // map and is registered under the current name; currentFileName itself does
                     // not change.
                     AudioCacheService.this.cacheMap = loadedMap;
                     AudioCacheService.registerMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
                     // the merged cache file is no longer needed
                     File mergedFile = AudioCacheService.this.getFileStreamPath(fileName);
                     // getFileStreamPath resolves the name inside the app's private files
                     // directory.
                     final String mergedPath = mergedFile.getAbsolutePath();
                     if(mergedFile.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                           @Override
                           public final void onComplete(boolean success) {
                              // the result of the deletion is not used
                           }
                        });
                        task.execute(mergedPath);
                     }

                     // After the flag is set and the registry entry removed, mergeCache skips this
                     // file and findMap no longer returns its map.
                     AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                     if(AudioCacheService.cacheMaps != null) {
                        AudioCacheService.cacheMaps.remove(fileName);
                     }

                     // Moving lastChangeTime makes the merged map count as unsaved, so the next
                     // saveIfChanged writes it under the current name.
                     AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                     AudioCacheService.this.broadcastLoaded(fileName);
                  }
               }
            } else if(fileName.equals(AudioCacheService.this.currentFileName)) {
               // switchTo with merge picks up the map registered under this name; its identity
               // check skips the merge when that map is already current.
               AudioCacheService.this.switchTo(fileName, true);
               if(fileName.equals(AudioCacheService.this.pendingFileName)) {
                  AudioCacheService.this.pendingFileName = "";
               }

               // A load counts as a change, so the next saveIfChanged writes the loaded map back
               // under this name.
               AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
               AudioCacheService.this.broadcastLoaded(fileName);
               AudioCacheService.this.loadingFileName = "";
            }
         } else if("com.example.onedirectiondailyoffical.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.example.onedirectiondailyoffical.extra.FILENAME");
            if(fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
               AudioCacheService.this.broadcastCancelled(fileName);
               AudioCacheService.this.loadingFileName = "";
            }
         } else if("com.example.onedirectiondailyoffical.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
            String fileName = intent.getStringExtra("com.example.onedirectiondailyoffical.extra.FILENAME");
            // For a merge, a missing file is flagged so mergeCache stops asking for it. Otherwise
            // a generic error is broadcast only for the load in progress.
            if(intent.getBooleanExtra("com.example.onedirectiondailyoffical.extra.MERGE_AND_DELETE", false)) {
               AudioCacheService.markNotFound(AudioCacheService.this, fileName);
            } else if(fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
               AudioCacheService.this.broadcastError();
               AudioCacheService.this.loadingFileName = "";
            }
         } else if("com.example.onedirectiondailyoffical.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.example.onedirectiondailyoffical.extra.FILENAME");
            // Errors in merge loads are dropped silently, and the file is not flagged, so
            // mergeCache can request it again.
            if(!intent.getBooleanExtra("com.example.onedirectiondailyoffical.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
               AudioCacheService.this.broadcastError();
               AudioCacheService.this.loadingFileName = "";
            }
         }

      }
   }

   /**
    * Handles AudioCacheUpdater results for downloads that finished after their cache was switched
    * away. Only a key that is still pending is counted down. A download that
    * FileDownloaderReceiver already counted, because the current map tracked it, is therefore not
    * counted twice.
    */
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.example.onedirectiondailyoffical.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
            String key = intent.getStringExtra("com.example.onedirectiondailyoffical.extra.KEY");
            if(key != null && key.length() > 0) {
               String path = intent.getStringExtra("com.example.onedirectiondailyoffical.extra.PATH");
               if(intent.getBooleanExtra("com.example.onedirectiondailyoffical.extra.AUTOPLAY", false)) {
                  PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.onedirectiondailyoffical.extra.AUTOPLAY_INTENT");
                  if(autoplayIntent != null) {
                     try {
                        autoplayIntent.send();
                     } catch (PendingIntent.CanceledException e) {
                        // the autoplay target is gone; nothing to start
                     }
                  }
               }

               if(AudioCacheService.this.isPending(key)) {
                  if(AudioCacheService.this.pendingDownloads != null) {
                     AudioCacheService.this.pendingDownloads.remove(key);
                     if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                     }
                  }

                  AudioCacheService.this.broadcastDownloaded(key, path);
                  --AudioCacheService.this.activeDownloads;
                  if(AudioCacheService.this.activeDownloads <= 0) {
                     AudioCacheService.this.activeDownloads = 0;
                     AudioCacheService.this.saveIfChanged();
                     AudioCacheService.this.stopForeground(true);
                  }
               } else {
                  // A key that is not pending still gets a DOWNLOADED broadcast, but the active
                  // count is left alone.
                  AudioCacheService.this.broadcastDownloaded(key, path);
               }
            }
         } else if("com.example.onedirectiondailyoffical.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
            // Cancelled or failed updates only settle the pending set and the active count; no
            // status change or error broadcast is sent.
            String key = intent.getStringExtra("com.example.onedirectiondailyoffical.extra.KEY");
            if(key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
               if(AudioCacheService.this.pendingDownloads != null) {
                  AudioCacheService.this.pendingDownloads.remove(key);
                  if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                     AudioCacheService.this.pendingDownloads = null;
                  }
               }

               --AudioCacheService.this.activeDownloads;
               if(AudioCacheService.this.activeDownloads <= 0) {
                  AudioCacheService.this.activeDownloads = 0;
                  AudioCacheService.this.saveIfChanged();
                  AudioCacheService.this.stopForeground(true);
               }
            }
         } else if("com.example.onedirectiondailyoffical.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
            String key = intent.getStringExtra("com.example.onedirectiondailyoffical.extra.KEY");
            if(key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
               if(AudioCacheService.this.pendingDownloads != null) {
                  AudioCacheService.this.pendingDownloads.remove(key);
                  if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                     AudioCacheService.this.pendingDownloads = null;
                  }
               }

               --AudioCacheService.this.activeDownloads;
               if(AudioCacheService.this.activeDownloads <= 0) {
                  AudioCacheService.this.activeDownloads = 0;
                  AudioCacheService.this.saveIfChanged();
                  AudioCacheService.this.stopForeground(true);
               }
            }
         }

      }
   }
}
