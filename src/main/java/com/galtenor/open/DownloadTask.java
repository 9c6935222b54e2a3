/*
 * Runs one component download for a game library on a background thread, then verifies, installs
 * and announces it through the owning DownloadComponentService. The downloaded file is checked
 * against an MD5 and handled in one of two ways: used as the new jar directly, or treated as a
 * patch applied to an installed jar or to the host APK. The result is renamed into place, or
 * staged under a "ready" directory while the game runs, and its .cfg moves from "downloading" to
 * "config". Shared state lives in static fields of the service: the downloading and patching id
 * sets, the cancel flag and the notification state. The finally block always clears that state, so
 * several tasks can share the service.
 */
package com.galtenor.open;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.galtenor.kxqp.sdk.GameSdk;
import com.galtenor.open.notification.NotificationBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class DownloadTask
  implements Runnable
{
  /**
   * Owning service; supplies context, handler, preferences, progress and error reporting, and the
   * task monitor this task registers with for its whole run.
   */
  final DownloadComponentService service;
  /**
   * Path of the downloaded file; must contain "jar/", because the .cfg path is derived from the
   * text before it.
   */
  final String filePath;
  final String gameLib;
  /**
   * A negative value means no slot: no slot-state updates, and a completion notification only if
   * flag 0x4000 is set.
   */
  final int slot;
  final int startIndex;
  final Intent intent;
  /**
   * When true, the service is asked before each attempt whether to abort, and an abort counts as
   * exhausting the retries.
   */
  final boolean skipCheck;
  final String downloadUrl;
  final String gameId;
  final String statusExtra;
  final String statusExtra2;
  final boolean upgrade;
  /**
   * When true, the downloaded file is a patch: newMd5 is the expected hash of the patched jar and
   * oldMd5 that of its source. Otherwise the download itself is checked against expectedMd5.
   */
  final boolean patchMode;
  final String newMd5;
  final String expectedMd5;
  final GameUtil util;
  final String oldMd5;
  final GameCache cache;
  final int flags;

  /**
   * Stores the arguments unchanged; nothing is validated until run().
   */
  DownloadTask(DownloadComponentService service, String filePath, String gameLib, int slot, int startIndex, Intent intent, boolean skipCheck, String downloadUrl, String gameId, String statusExtra, String statusExtra2, boolean upgrade, boolean patchMode, String newMd5, String expectedMd5, GameUtil util, String oldMd5, GameCache cache, int flags)
  {
    this.service = service;
    this.filePath = filePath;
    this.gameLib = gameLib;
    this.slot = slot;
    this.startIndex = startIndex;
    this.intent = intent;
    this.skipCheck = skipCheck;
    this.downloadUrl = downloadUrl;
    this.gameId = gameId;
    this.statusExtra = statusExtra;
    this.statusExtra2 = statusExtra2;
    this.upgrade = upgrade;
    this.patchMode = patchMode;
    this.newMd5 = newMd5;
    this.expectedMd5 = expectedMd5;
    this.util = util;
    this.oldMd5 = oldMd5;
    this.cache = cache;
    this.flags = flags;
  }

  /**
   * Retries the download, verifies the file, optionally applies a patch, dexopts and renames the
   * jar into place, updates preferences, and reports success or an error string. Every exit path,
   * including early returns and exceptions, passes through the finally block, which releases
   * shared service state.
   */
  @Override
  public void run()
  {
    try
    {
      try
      {
        // Registered before any work so the monitor sees the task; the matching remove is the last
        // step of the finally block.
        this.service.taskMonitor.add(this);
        Exception lastException = null;
        // Example: filePath "/data/data/p/game_res/3rd/jar/abc.jar.x" with gameLib "abc" gives
        // "/data/data/p/game_res/3rd/downloading/abc.cfg". If filePath lacks "jar/", substring
        // throws and the outer catch reports a download error.
        String cfgPath = this.filePath.substring(0, this.filePath.indexOf("jar/")) + "downloading/" + this.gameLib + ".cfg";
        // A negative startIndex is clamped to 0 before it is passed on.
        if (this.slot >= 0)
          this.service.updateSlotState(this.startIndex < 0 ? 0 : this.startIndex, this.slot, this.intent);
        // up to five download attempts
        int attempt = 0;
        int tries;
        // attempt counts failed tries and tries is the 1-based try number being made. After five
        // exceptions attempt reaches 5, tries becomes 6 and the loop ends, so tries > 5 marks
        // failure. A successful downloadFile breaks with tries <= 5.
        while (true)
        {
          tries = attempt + 1;
          if (attempt >= 5)
            break;
          try
          {
            Log.e("DownloadComponentService", "try download " + this.gameLib + " (" + tries + ")");
            // An abort forces tries to 6 without an exception, so the failure branch below treats
            // it like exhausted retries.
            if (this.skipCheck && this.service.shouldAbortDownload())
              tries = 6;
            else
              this.service.downloadFile(this.downloadUrl, this.filePath, this.gameId, this.statusExtra, this.statusExtra2, this.upgrade, this.gameLib, this.patchMode ? this.newMd5 : this.expectedMd5, this.slot, this.intent);
          }
          catch (Exception e)
          {
            e.printStackTrace();
            lastException = e;
            attempt = tries;
            continue;
          }
          break;
        }
        // On failure lastException is always thrown, so the outer catch reports
        // lebian_Download_Error. onDownloadFailed runs only if some attempt threw, which also
        // covers an abort after earlier failed tries.
        if (tries > 5)
        {
          if (lastException != null)
            this.service.onDownloadFailed(DownloadComponentService.lastError);
          else
            lastException = new Exception();
          throw lastException;
        }
        // A cancel during the download skips verification and installation; the id is released
        // here, and the finally block repeats the removal.
        if (DownloadComponentService.cancelled)
        {
          synchronized (DownloadComponentService.downloadingIds)
          {
            DownloadComponentService.downloadingIds.remove(this.gameId);
            if (DownloadComponentService.downloadingIds.size() == 0)
              DownloadComponentService.onQueueEmpty();
          }
          Log.d("DownloadComponentService", "mCancelled  " + this.gameId);
          DownloadComponentService.clearCancelFlag();
          return;
        }
        String packageName = this.service.context.getPackageName();
        String targetPath = this.filePath;
        this.service.updateProgress(this.gameId, 95, this.statusExtra, this.statusExtra2, this.gameLib, this.slot, this.intent);
        // The check runs only when expectedMd5 is non-null; in patch mode it applies to the patch
        // file itself. A mismatch deletes both the file and its pending .cfg, so the next attempt
        // starts fresh.
        String downloadedMd5 = GameUtil.getInstance().computeFileMd5(this.filePath);
        if ((this.expectedMd5 != null) && (!this.expectedMd5.equals(downloadedMd5)))
        {
          Log.d("DownloadComponentService", "downloaded file md5 mismatch: real=" + downloadedMd5 + " expected=" + this.expectedMd5);
          new File(this.filePath).delete();
          new File(cfgPath).delete();
          int identifier = this.service.context.getResources().getIdentifier("lebian_MD5_mismatch", "string", packageName);
          this.service.reportError(this.gameId, this.service.context.getResources().getString(identifier));
          return;
        }
        if (this.patchMode)
        {
          // Installed jars are looked for first in internal app storage, then in the hidden
          // external directory when external storage is present.
          List<String> dirs = new ArrayList<>();
          dirs.add("/data/data/" + this.service.context.getPackageName() + "/game_res/3rd/jar/");
          if (this.util.hasExternalStorage())
            dirs.add(Environment.getExternalStorageDirectory().toString() + "/." + this.service.context.getPackageName() + "/game_res/3rd/jar/");
          // only the first existing installed jar is considered as the patch source
          String origPath = null;
          Iterator<String> iterator = dirs.iterator();
          while (iterator.hasNext())
          {
            String candidate = iterator.next() + this.gameLib + ".jar";
            if (!new File(candidate).exists())
              continue;
            origPath = candidate;
            String apkMd5 = this.util.computeFileMd5(candidate);
            Log.d("DownloadComponentService", "apk=" + candidate + ", apkMd5=" + apkMd5 + ", omd5=" + this.oldMd5 + ", nmd5=" + this.newMd5);
            // The first existing jar decides the outcome: a match with oldMd5 keeps it as the
            // patch source; a match with newMd5 means the target is already installed; any other
            // hash clears origPath and falls back to the host APK.
            if ((apkMd5 == null) || (!apkMd5.equals(this.oldMd5)))
            {
              if ((apkMd5 != null) && (apkMd5.equals(this.newMd5)))
              {
                Log.d("DownloadComponentService", "already downloaded");
                new File(this.filePath).delete();
                // Example: ".../3rd/downloading/abc.cfg" becomes ".../3rd/config/abc.cfg". An
                // existing config is kept and the pending one is dropped; otherwise the pending
                // one is moved there.
                String configPath = cfgPath.replace("/downloading/", "/config/");
                if (new File(configPath).exists())
                {
                  new File(cfgPath).delete();
                }
                else
                {
                  new File(configPath).getParentFile().mkdirs();
                  new File(cfgPath).renameTo(new File(configPath));
                }
                PackageInfo packageInfo = this.util.getPackageInfo(candidate);
                if ((packageInfo != null) && (packageInfo.versionName != null))
                  this.service.getSharedPrefs("excl_lb_gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().putString("newvername", packageInfo.versionName).commit();
                // MODE_MULTI_PROCESS makes other processes reread these preferences; it is not
                // available before HONEYCOMB, so MODE_PRIVATE is used there. Removing version and
                // level clears the pending update record.
                SharedPreferences.Editor updateEditor = this.service.getSharedPrefs("excl_lb_updateInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit();
                updateEditor.remove("version");
                updateEditor.remove("level");
                updateEditor.commit();
                if (!this.cache.isGameRunning(this.gameId))
                {
                  SharedPreferences extractPrefs = this.service.getSharedPrefs("excl_lb_extractInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                  Log.d("DownloadComponentService", "already gameId=" + this.gameId + ", gid=" + extractPrefs.getString("gid", null) + ", gameLib=" + this.gameLib + ", targetPath=" + targetPath);
                  String gid = extractPrefs.getString("gid", null);
                  // Extraction info is written only when no game owns it yet or this game already
                  // does, so another game's record is never overwritten. resExtracted is the jar
                  // path cut before "3rd/", for example ".../game_res/".
                  if ((gid == null) || (this.gameId.equals(gid)))
                  {
                    SharedPreferences.Editor extractEditor = extractPrefs.edit();
                    extractEditor.putString("components", this.gameLib + ".cfg");
                    extractEditor.putString("resExtracted", candidate.substring(0, candidate.indexOf("3rd/")));
                    extractEditor.putString("gid", this.gameId);
                    extractEditor.commit();
                  }
                }
                // Returning here still runs the finally block, which releases the download and
                // patching ids.
                this.service.updateProgress(this.gameId, 100, this.statusExtra, this.statusExtra2, this.gameLib, this.slot, this.intent);
                return;
              }
              origPath = null;
            }
            break;
          }
          String sourcePath;
          // With no usable installed jar, the host APK file is the patch source, but only if its
          // MD5 equals oldMd5; otherwise sourcePath stays null.
          if (origPath == null)
          {
            sourcePath = this.service.appContext.getApplicationContext().getPackageResourcePath();
            String apkMd5 = this.util.computeFileMd5(sourcePath);
            Log.d("DownloadComponentService", "inapk=" + sourcePath + ", apkMd5=" + apkMd5 + ", omd5=" + this.oldMd5 + ", nmd5=" + this.newMd5);
            if ((apkMd5 == null) || (!apkMd5.equals(this.oldMd5)))
              sourcePath = origPath;
          }
          else
          {
            sourcePath = origPath;
          }
          // No usable source with the right MD5 exists, so the patch cannot be applied; the patch
          // and its .cfg are discarded.
          if (sourcePath == null)
          {
            Log.d("DownloadComponentService", "orig file for patch " + this.filePath + " missing or md5 mismatch");
            int identifier = this.service.context.getResources().getIdentifier("lebian_MD5_of_original_file_mismatch", "string", packageName);
            this.service.reportError(this.gameId, this.service.context.getResources().getString(identifier));
            new File(this.filePath).delete();
            new File(cfgPath).delete();
            return;
          }
          // The space requested is source size plus patch size, e.g. a 40 MB source and a 5 MB
          // patch ask for 45 MB. A null result means no location has room.
          String targetDir = this.cache.selectTargetDir(new File(sourcePath).length() + new File(this.filePath).length());
          Log.d("DownloadComponentService", "targetDir=" + targetDir);
          if (targetDir == null)
          {
            Log.d("DownloadComponentService", "space not enough for generating new apk file");
            int identifier = this.service.context.getResources().getIdentifier("lebian_space_not_enough_for_generating_new_apk_file", "string", packageName);
            this.service.reportError(this.gameId, this.service.context.getResources().getString(identifier));
            return;
          }
          this.service.updateProgress(this.gameId, 99, this.statusExtra, this.statusExtra2, this.gameLib, this.slot, this.intent);
          Log.d("DownloadComponentService", "applying patch gameId=" + this.gameId);
          // Marks this game as being patched; the id is removed in the finally block whatever the
          // outcome.
          synchronized (DownloadComponentService.patchingIds)
          {
            if (!DownloadComponentService.patchingIds.contains(this.gameId))
              DownloadComponentService.patchingIds.add(this.gameId);
          }
          // The patch is written to a separate "_new.jar" name so the current jar stays untouched
          // until the result is verified and renamed.
          targetPath = targetDir + "game_res/3rd/jar/" + this.gameLib + "_new.jar";
          File newFile = new File(targetPath);
          newFile.getParentFile().mkdirs();
          // Any leftover output from an earlier try is deleted before patching.
          newFile.delete();
          if (!this.service.upgradeByPatch(sourcePath, this.oldMd5, targetPath, this.newMd5, this.filePath, 0))
          {
            Log.d("DownloadComponentService", "apply patch failed");
            int identifier = this.service.context.getResources().getIdentifier("lebian_apply_patch_failed", "string", packageName);
            this.service.reportError(this.gameId, this.service.context.getResources().getString(identifier));
            return;
          }
          // The patched jar must hash to newMd5; on mismatch the output, the patch and the pending
          // .cfg are all deleted.
          String patchedMd5 = this.util.computeFileMd5(targetPath);
          if ((patchedMd5 == null) || (!patchedMd5.equals(this.newMd5)))
          {
            Log.d("DownloadComponentService", "new file md5 mismatch");
            newFile.delete();
            new File(this.filePath).delete();
            new File(cfgPath).delete();
            int identifier = this.service.context.getResources().getIdentifier("lebian_new_file_md5_mismatch", "string", packageName);
            this.service.reportError(this.gameId, this.service.context.getResources().getString(identifier));
            return;
          }
        }
        // targetPath is the patched "_new.jar" in patch mode and the downloaded filePath
        // otherwise. Dexopt runs only while the game is not running, and the crash preferences are
        // cleared for the new code.
        if (!this.cache.isGameRunning(this.gameId))
        {
          Log.d("DownloadComponentService", "dexopting...");
          String pluginDir = "/data/data/" + this.service.context.getPackageName() + "/gameplugins/" + this.gameLib;
          String libDir = pluginDir + "/lib";
          new File(libDir).mkdirs();
          GameSdk.getInstance().doDexOpt(targetPath, pluginDir, libDir);
          this.service.getSharedPrefs("excl_lb_crash", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().clear().commit();
        }
        else
        {
          // While the game runs, the install is staged instead. The counter grows only when the
          // app is not in the foreground, and the background check is rescheduled.
          if (!this.cache.isForeground(this.service.context.getPackageName()))
            this.service.bgCheckCount++;
          Log.d("DownloadComponentService", "bgCheck=" + this.service.bgCheckCount);
          // Removing the pending callback first keeps a single background check queued, due 300000
          // ms (five minutes) after the latest completed download.
          this.service.handler.removeCallbacks(this.service.bgCheckRunnable);
          this.service.taskMonitor.onStateChanged(this.service, 1);
          this.service.handler.postDelayed(this.service.bgCheckRunnable, 300000L);
        }
        String configPath = cfgPath.replace("/downloading/", "/config/");
        String finalPath;
        if (this.patchMode)
        {
          new File(this.filePath).delete();
          // Example: ".../3rd/jar/abc_new.jar" gives finalPath ".../3rd/jar/abc.jar" and
          // configPath ".../3rd/config/abc.cfg".
          finalPath = targetPath.substring(0, targetPath.lastIndexOf("_")) + ".jar";
          configPath = (targetPath.substring(0, targetPath.lastIndexOf("_")) + ".cfg").replace("/jar/", "/config/");
          if (this.cache.isGameRunning(this.gameId))
          {
            // game is running: stage files in the ready directory
            finalPath = finalPath.replace("/3rd/", "/3rd/ready/");
            configPath = configPath.replace("/3rd/", "/3rd/ready/");
            new File(finalPath).getParentFile().mkdirs();
            new File(configPath).getParentFile().mkdirs();
          }
          else
          {
            // When the game is not running, processes from killThirdProcesses are stopped before
            // files they may hold are renamed.
            this.util.killThirdProcesses();
            String pluginDir = "/data/data/" + this.service.context.getPackageName() + "/gameplugins/" + this.gameLib;
            // For ".../jar/abc_new.jar", jarName is "/abc_new.jar". The dex made for it, for
            // example "<pluginDir>/abc_new.jar.dex" (".odex" before ICE_CREAM_SANDWICH), is
            // renamed to "<pluginDir>/abc.dex" to match the final jar name.
            String jarName = targetPath.substring(targetPath.lastIndexOf("/"), targetPath.lastIndexOf(".jar") + 4);
            String oldDexPath;
            String newDexPath;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
              oldDexPath = pluginDir + jarName + ".odex";
              newDexPath = pluginDir + finalPath.substring(finalPath.lastIndexOf("/"), finalPath.lastIndexOf(".jar")) + ".odex";
            }
            else
            {
              oldDexPath = pluginDir + jarName + ".dex";
              newDexPath = pluginDir + finalPath.substring(finalPath.lastIndexOf("/"), finalPath.lastIndexOf(".jar")) + ".dex";
            }
            File dexFile = new File(oldDexPath);
            if ((dexFile.exists()) && (finalPath.endsWith(".jar")))
              dexFile.renameTo(new File(newDexPath));
          }
          // The result of renameTo is ignored; success is judged by whether finalPath exists
          // afterwards.
          new File(targetPath).renameTo(new File(finalPath));
          Log.d("DownloadComponentService", "rename from " + targetPath + " to " + finalPath);
          if (!new File(finalPath).exists())
          {
            Log.d("DownloadComponentService", "rename from " + targetPath + " to " + finalPath + " failed");
            int identifier = this.service.context.getResources().getIdentifier("lebian_rename_file_failed", "string", packageName);
            this.service.reportError(this.gameId, this.service.context.getResources().getString(identifier));
            return;
          }
        }
        else
        {
          // Drops the last extension: a filePath ending "abc.jar.x" gives finalPath ending
          // "abc.jar".
          finalPath = this.filePath.substring(0, this.filePath.lastIndexOf("."));
          if (this.cache.isGameRunning(this.gameId))
          {
            // game is running: stage files in the ready directory
            finalPath = finalPath.replace("/3rd/", "/3rd/ready/");
            configPath = configPath.replace("/3rd/", "/3rd/ready/");
            new File(finalPath).getParentFile().mkdirs();
            new File(configPath).getParentFile().mkdirs();
          }
          else
          {
            this.util.killThirdProcesses();
            String pluginDir = "/data/data/" + this.service.context.getPackageName() + "/gameplugins/" + this.gameLib;
            String oldDexPath;
            String newDexPath;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
              // Here the dex named after "abc.jar" (".../abc.jar.dex" or ".odex") is renamed to
              // ".../abc.dex" before the jar itself is renamed.
              oldDexPath = pluginDir + finalPath.substring(finalPath.lastIndexOf("/")) + ".odex";
              newDexPath = pluginDir + finalPath.substring(finalPath.lastIndexOf("/"), finalPath.lastIndexOf(".jar")) + ".odex";
            }
            else
            {
              oldDexPath = pluginDir + finalPath.substring(finalPath.lastIndexOf("/")) + ".dex";
              newDexPath = pluginDir + finalPath.substring(finalPath.lastIndexOf("/"), finalPath.lastIndexOf(".jar")) + ".dex";
            }
            File dexFile = new File(oldDexPath);
            if ((dexFile.exists()) && (finalPath.endsWith(".jar")))
              dexFile.renameTo(new File(newDexPath));
          }
          Log.d("DownloadComponentService", "rename jar from " + this.filePath + " to " + finalPath);
          // As in the patch branch, the existence check after the rename is the only success test.
          new File(this.filePath).renameTo(new File(finalPath));
          if (!new File(finalPath).exists())
          {
            Log.d("DownloadComponentService", "rename from " + this.filePath + " to " + finalPath + " failed");
            int identifier = this.service.context.getResources().getIdentifier("lebian_rename_file_failed", "string", packageName);
            this.service.reportError(this.gameId, this.service.context.getResources().getString(identifier));
            return;
          }
        }
        // indexOf('/', 1) takes the first path segment: "/data/data/p/..." gives "/data". When the
        // patched jar lands on a different root than the download, the pending config is rewritten
        // before it moves.
        if ((this.patchMode) && (!this.filePath.startsWith(finalPath.substring(0, finalPath.indexOf('/', 1)))))
        {
          Log.d("DownloadComponentService", "target changed");
          CacheEntry entry = GameCache.readConfig(cfgPath);
          // The stored path becomes finalPath's directory plus the downloaded file's name.
          entry.path = finalPath.substring(0, finalPath.lastIndexOf('/')) + this.filePath.substring(this.filePath.lastIndexOf('/'));
          GameCache.writeConfig(cfgPath, entry, true);
        }
        // Moves the .cfg into config, or into ready/config when staging, to match where the jar
        // was placed.
        DownloadComponentService.moveConfig(cfgPath, configPath);
        Log.d("DownloadComponentService", "targetPath=" + finalPath);
        if (!this.cache.isGameRunning(this.gameId))
        {
          SharedPreferences extractPrefs = this.service.getSharedPrefs("excl_lb_extractInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
          Log.d("DownloadComponentService", "gameId=" + this.gameId + ", gid=" + extractPrefs.getString("gid", null) + ", gameLib=" + this.gameLib + ", targetPath=" + finalPath);
          String gid = extractPrefs.getString("gid", null);
          // Same ownership rule as in the already-downloaded case, now with the final jar
          // location.
          if ((gid == null) || (this.gameId.equals(gid)))
          {
            SharedPreferences.Editor extractEditor = extractPrefs.edit();
            extractEditor.putString("components", this.gameLib + ".cfg");
            extractEditor.putString("resExtracted", finalPath.substring(0, finalPath.indexOf("3rd/")));
            extractEditor.putString("gid", this.gameId);
            extractEditor.commit();
          }
        }
        if (!this.cache.isGameRunning(this.gameId))
        {
          // finalPath under "/data/" means the jar is internal, so the external game_res/3rd copy
          // of this library is removed, and the reverse otherwise. This is skipped while the game
          // runs.
          String externalRoot = Environment.getExternalStorageDirectory().toString() + "/." + this.service.context.getPackageName();
          String internalRoot = "/data/data/" + this.service.context.getPackageName();
          // the copy on the other storage location is the stale one
          String otherResDir = finalPath.startsWith("/data/") ? externalRoot + "/game_res/3rd/" : internalRoot + "/game_res/3rd/";
          GameCache.removeOtherCopy(otherResDir, this.gameLib);
        }
        // The installed jar's versionName, when readable, is stored as newvername; then the
        // pending update record is cleared.
        PackageInfo packageInfo = this.util.getPackageInfo(finalPath);
        if ((packageInfo != null) && (packageInfo.versionName != null))
          this.service.getSharedPrefs("excl_lb_gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().putString("newvername", packageInfo.versionName).commit();
        SharedPreferences.Editor updateEditor = this.service.getSharedPrefs("excl_lb_updateInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit();
        updateEditor.remove("version");
        updateEditor.remove("level");
        updateEditor.commit();
        // A NameNotFoundException is swallowed, leaving info null for the lines that follow.
        PackageManager manager = null;
        ApplicationInfo info = null;
        try
        {
          manager = this.service.context.getPackageManager();
          info = manager.getApplicationInfo(packageName, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        // Meta info is copied from the host APK at info.sourceDir into the new jar. The version
        // code is then read from that jar and passed to the success report.
        this.util.copyMetaInfo(info.sourceDir, finalPath);
        int verCodeFromApk = this.util.getVerCodeFromApk(finalPath);
        this.service.updateProgress(this.gameId, 100, this.statusExtra, this.statusExtra2, this.gameLib, this.slot, this.intent);
        Map<String, String> map = new HashMap<>();
        map.put("pkg", this.gameLib);
        map.put("cpmeta", this.util.getClientChId());
        // A completion notification is posted when flag bit 0x4000 is set or a slot is in use.
        if (((this.flags & 0x4000) != 0) || (this.slot >= 0))
        {
          Intent launchIntent = new Intent("com.galtenor.open.platform.gameplugin.action.START_FROM_SHORTCUT");
          launchIntent.setPackage(this.service.appContext.getPackageName());
          // The launch path always names the final location; a staged ".../3rd/ready/jar/abc.jar"
          // is sent as ".../3rd/jar/abc.jar".
          launchIntent.putExtra("extra.apk.path", finalPath.replace("/3rd/ready/", "/3rd/"));
          launchIntent.putExtra("extra.orig.package", this.gameLib);
          // Tells the start action whether this install was staged because the game was running.
          launchIntent.putExtra("upgrade", this.cache.isGameRunning(this.gameId));
          NotificationManager notificationManager = (NotificationManager)this.service.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
          NotificationBuilder builder = new NotificationBuilder(this.service.appContext);
          CharSequence applicationLabel = manager.getApplicationLabel(info);
          int icon = 0;
          try
          {
            icon = this.service.context.getPackageManager().getApplicationInfo(packageName, 0).icon;
          }
          catch (Exception e)
          {
          }
          // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and replaces its
          // extras with the latest launch path.
          PendingIntent pendingIntent = PendingIntent.getService(this.service.appContext, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
          int identifier = this.service.context.getResources().getIdentifier("lebian_dl_status_downloaded", "string", packageName);
          String downloadedText = this.service.context.getString(identifier);
          // If the downloaded-status resource text is null or empty, a built-in literal is used
          // instead.
          String contentText = (downloadedText == null) || (downloadedText.length() == 0) ? "\u4e0b\u8f7d\u5b8c\u6210\uff0c\u8fdb\u5165\u6e38\u620f" : downloadedText;
          builder.contentIntent = pendingIntent;
          builder.contentText = contentText;
          builder.contentTitle = applicationLabel;
          builder.setSmallIcon(icon).prepare();
          Notification notification = builder.build();
          // Auto-cancel removes the notification once tapped. It is posted under id 98, separate
          // from id 99, which is cancelled next.
          notification.flags |= Notification.FLAG_AUTO_CANCEL;
          notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
          notificationManager.notify(98, notification);
        }
        ((NotificationManager)this.service.appContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(99);
        // The reported MD5 is the hash of the installed jar: newMd5 for a patch, expectedMd5 for a
        // direct download.
        this.service.reportUpdateSuccess(verCodeFromApk, this.patchMode ? this.newMd5 : this.expectedMd5, this.upgrade, map);
      }
      catch (Exception e)
      {
        // Any exception here, including a failed download after its retries, is reported as a
        // generic download error rather than propagated.
        int identifier = this.service.context.getResources().getIdentifier("lebian_Download_Error", "string", this.service.context.getPackageName());
        this.service.reportError(this.gameId, this.service.context.getResources().getString(identifier));
        e.printStackTrace();
      }
    }
    finally
    {
      // Without slot notifications, notification 99 is cancelled; with them, slot state is updated
      // only when one was shown and this task has a slot.
      if (!DownloadComponentService.useSlotNotification)
        ((NotificationManager)this.service.appContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(99);
      else if ((DownloadComponentService.slotNotificationShown) && (this.slot >= 0))
        this.service.updateSlotState(1, 2, this.intent);
      // Static download and progress state is reset on every exit so the next task starts clean.
      DownloadComponentService.resetDownloadState();
      DownloadComponentService.resetProgressState();
      // Removes this game from patchingIds when this task ran in patch mode, even if the patch
      // step was never reached.
      if (this.patchMode)
      {
        synchronized (DownloadComponentService.patchingIds)
        {
          if (DownloadComponentService.patchingIds.contains(this.gameId))
            DownloadComponentService.patchingIds.remove(this.gameId);
        }
      }
      // Synchronizing on the shared set keeps the emptiness check consistent with the removal;
      // onQueueEmpty fires when this was the last download.
      synchronized (DownloadComponentService.downloadingIds)
      {
        DownloadComponentService.downloadingIds.remove(this.gameId);
        if (DownloadComponentService.downloadingIds.size() == 0)
          DownloadComponentService.onQueueEmpty();
      }
      // The service is asked to stop itself after the shared state above is cleared; then the task
      // unregisters from the monitor.
      this.service.checkStopSelf();
      this.service.taskMonitor.remove(this);
    }
  }
}
