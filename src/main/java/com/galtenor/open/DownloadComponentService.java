/*
 * Runs game library downloads as an Android service: each start intent either sets the shared
 * cancel flag or, for a gameId not already in downloadingIds, records the target path in a
 * downloading cfg and hands every extra to a DownloadTask on a new thread. The other methods are
 * helpers a task can call: downloadFile streams the body while reporting progress, upgradeByPatch
 * applies a jbsdiff patch, and report and its wrappers broadcast results to the app's own package.
 * Static fields hold state shared by all tasks and service instances, and the reset methods clear
 * it. checkStopSelf ends the service only when downloadingIds is empty.
 */
package com.galtenor.open;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.galtenor.open.notification.NotificationBuilder;

import io.sigpipe.jbsdiff.Patch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Started by the app with the request in its extras; each request runs as a DownloadTask on its own thread.
public class DownloadComponentService
  extends Service
{
  /**
   * Every broadcast action is this prefix plus a name such as SLOT_STATE or UPDATE_SUCCESS, and
   * the tests match actions the same way.
   */
  static final String ACTION_PREFIX = "com.galtenor.open.platform.gameplugin.action.";
  /**
   * Holds the gameIds that have a task in flight. Every access in this class locks on the list
   * itself.
   */
  static final List<String> downloadingIds = new ArrayList<>();
  static final List<String> patchingIds = new ArrayList<>();
  /**
   * A cancel intent sets this, and downloadFile's loop reads it before each buffer. It is volatile
   * so the worker thread sees a write made on the main thread, and static so one cancel reaches
   * every running download.
   */
  static volatile boolean cancelled;
  /**
   * downloadFile stores the failing IOException's text here before it rethrows.
   */
  static volatile String lastError;
  /**
   * True when the current request carries a slot of 0 or more, in which case updateProgress
   * broadcasts SLOT_STATE instead of posting a notification. Each start command overwrites it.
   */
  static volatile boolean useSlotNotification;
  static volatile boolean slotNotificationShown;
  /**
   * Holds the last percent reported, so updateProgress can skip repeats. -1 means nothing has been
   * reported yet, and resetProgressState restores that value.
   */
  private static int lastPercent = -1;
  Context context;
  Context appContext;
  GameUtil util;
  GameCache cache;
  /**
   * Bound to the main looper, so anything posted here runs on the main thread. The staging test
   * idles that looper to make the background kill happen.
   */
  final Handler handler = new Handler(Looper.getMainLooper());
  final TaskMonitor taskMonitor = new TaskMonitor();
  /**
   * Counts the passes that found the main process out of the foreground and killed the game
   * processes.
   */
  int bgCheckCount;
  // an update was staged while the game ran: a game left in the background is killed, so that it takes the update at its next start
  final Runnable bgCheckRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      // Only the main process's importance is checked. While it is in the foreground nothing is
      // killed and the counter stays unchanged.
      if (cache.isForeground(getPackageName()))
        return;
      bgCheckCount++;
      util.killThirdProcesses();
    }
  };

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.context = this;
    this.appContext = getApplicationContext();
    // Constructing GameUtil also makes it the instance that GameUtil.getInstance returns.
    // GameCache.selectTargetDir reads that instance, so this must run before any directory lookup.
    this.util = new GameUtil(this.context);
    this.cache = new GameCache(this.context);
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // Start-only service: returning null refuses any bind.
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // A cancel intent carries no download. It only sets the flag, which the running loop sees at
    // its next buffer.
    if (intent.getBooleanExtra("cancel", false))
    {
      cancelled = true;
      return START_NOT_STICKY;
    }
    String gameId = intent.getStringExtra("gameId");
    // The check and the add happen under one lock, so two starts for the same gameId can't both
    // get through. A duplicate returns without starting a task.
    synchronized (downloadingIds)
    {
      if (downloadingIds.contains(gameId))
        return START_NOT_STICKY;
      downloadingIds.add(gameId);
    }
    String gameLib = intent.getStringExtra("gameLib");
    String oldMd5 = intent.getStringExtra("omd5");
    String newMd5 = intent.getStringExtra("nmd5");
    // Patch mode needs both omd5 and nmd5. If either is missing, the request is a full download.
    boolean patchMode = (oldMd5 != null) && (newMd5 != null);
    // A missing slot extra gives -1, so progress goes to the notification instead of SLOT_STATE.
    int slot = intent.getIntExtra("slot", -1);
    useSlotNotification = slot >= 0;
    // A size of 0 is met by any root, because usable space is never negative. The first root, the
    // internal /data/data/<package>/ one, is therefore always chosen.
    String resDir = this.cache.selectTargetDir(0) + "game_res/3rd/";
    CacheEntry entry = new CacheEntry();
    // Example: gameLib "game" gives .../3rd/jar/game.patch in patch mode and
    // .../3rd/jar/game.jar.tmp otherwise. The task is given this path.
    entry.path = resDir + "jar/" + gameLib + (patchMode ? ".patch" : ".jar.tmp");
    try
    {
      // Records the in-progress target under downloading/<gameLib>.cfg. If the write fails, the
      // error is only printed and the download still starts.
      GameCache.writeConfig(resDir + "downloading/" + gameLib + ".cfg", entry, true);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    // Every option is read from the intent here and passed positionally, and the service itself
    // goes along for callbacks.
    new Thread(new DownloadTask(this, entry.path, gameLib, slot, intent.getIntExtra("startIndex", -1), intent, intent.getBooleanExtra("skipCheck", false), intent.getStringExtra("url"), gameId, intent.getStringExtra("statusExtra"), intent.getStringExtra("statusExtra2"), intent.getBooleanExtra("upgrade", false), patchMode, newMd5, intent.getStringExtra("md5"), this.util, oldMd5, this.cache, intent.getIntExtra("flags", 0))).start();
    // Not sticky: if the process dies, the system does not restart the service to redeliver this
    // request.
    return START_NOT_STICKY;
  }

  void downloadFile(String url, String file, String gameId, String statusExtra, String statusExtra2, boolean upgrade, String gameLib, String md5, int slot, Intent intent) throws IOException
  {
    // Creates the target's directories first so that FileOutputStream can open the file.
    new File(file).getParentFile().mkdirs();
    try
    {
      URLConnection connection = new URL(url).openConnection();
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
      {
        // This is -1 when the server sends no length, and progress is then never reported.
        long length = connection.getContentLength();
        long done = 0;
        byte[] buffer = new byte[8192];
        // The loop stops on cancel, at end of stream, or on a zero-length read. A cancelled
        // download leaves a partial file and returns without an error.
        for (int n; (!cancelled) && ((n = in.read(buffer)) > 0); )
        {
          out.write(buffer, 0, n);
          done += n;
          // Scales to 0..94 rather than 100. Example: 4096 of 8192 bytes gives 4096*94/8192 = 47.
          // The long product keeps large files from overflowing int.
          if (length > 0)
            updateProgress(gameId, (int)(done * 94 / length), statusExtra, statusExtra2, gameLib, slot, intent);
        }
      }
    }
    catch (IOException e)
    {
      // The text is kept for the failure report, then the exception is rethrown so the caller
      // still sees the failure.
      lastError = e.toString();
      throw e;
    }
  }

  boolean shouldAbortDownload()
  {
    NetworkInfo network = ((ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    // Having no active network at all counts the same as being disconnected.
    return (network == null) || (!network.isConnected());
  }

  void updateProgress(String gameId, int percent, String statusExtra, String statusExtra2, String gameLib, int slot, Intent intent)
  {
    // Progress fires for every buffer, so most calls repeat the last percent and return here.
    // lastPercent is static and shared by all tasks.
    if (percent == lastPercent)
      return;
    lastPercent = percent;
    if (useSlotNotification)
    {
      updateSlotState(percent, slot, intent);
      return;
    }
    // The same id, 99, is used each time, so each update replaces the previous progress
    // notification.
    NotificationBuilder builder = new NotificationBuilder(this.appContext);
    builder.contentTitle = statusExtra;
    // Example: statusExtra2 "Game" with 47 gives "Game 47%", and with no statusExtra2 it gives
    // just "47%".
    builder.contentText = (statusExtra2 == null ? "" : statusExtra2 + " ") + percent + "%";
    // prepare copies the title and text into the platform builder, so it must come after they are
    // set and before build.
    builder.setSmallIcon(getApplicationInfo().icon).prepare();
    ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(99, builder.build());
  }

  void updateSlotState(int progress, int slot, Intent request)
  {
    // Marks that slot progress has been broadcast; onQueueEmpty clears the mark.
    slotNotificationShown = true;
    report(new Intent(ACTION_PREFIX + "SLOT_STATE").putExtra("progress", progress).putExtra("slot", slot).putExtra("gameId", request.getStringExtra("gameId")));
  }

  void reportError(String gameId, String message)
  {
    report(new Intent(ACTION_PREFIX + "DOWNLOAD_ERROR").putExtra("gameId", gameId).putExtra("message", message));
  }

  void reportUpdateSuccess(int versionCode, String md5, boolean upgrade, Map<String, String> map)
  {
    Intent report = new Intent(ACTION_PREFIX + "UPDATE_SUCCESS").putExtra("versionCode", versionCode).putExtra("md5", md5).putExtra("upgrade", upgrade);
    // Each map pair becomes a string extra, which is how the tests read pkg and cpmeta. A key
    // named versionCode, md5 or upgrade would replace that extra.
    for (Map.Entry<String, String> entry : map.entrySet())
      report.putExtra(entry.getKey(), entry.getValue());
    report(report);
  }

  void onDownloadFailed(String lastError)
  {
    report(new Intent(ACTION_PREFIX + "DOWNLOAD_FAILED").putExtra("error", lastError));
  }

  // every report goes to the app's own package only
  void report(Intent report)
  {
    report.setPackage(getPackageName());
    sendBroadcast(report);
  }

  SharedPreferences getSharedPrefs(String name, int mode)
  {
    return this.context.getSharedPreferences(name, mode);
  }

  boolean upgradeByPatch(String source, String oldMd5, String target, String newMd5, String patch, int reserved)
  {
    // The target is opened, and so truncated, before patching starts. Any exception, including a
    // malformed patch, makes the method return false.
    try (OutputStream out = new FileOutputStream(target))
    {
      // Both the source and the patch are read whole into memory before the patch is applied.
      Patch.patch(readFile(source), readFile(patch), out);
      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }

  private static byte[] readFile(String path) throws IOException
  {
    try (RandomAccessFile file = new RandomAccessFile(path, "r"))
    {
      // The array is sized from the file length, so the file must fit in one int-indexed array.
      byte[] bytes = new byte[(int)file.length()];
      file.readFully(bytes);
      return bytes;
    }
  }

  static void moveConfig(String from, String to)
  {
    // A missing source makes this a no-op.
    if (!new File(from).exists())
      return;
    new File(to).getParentFile().mkdirs();
    // The destination is deleted first, since File.renameTo may fail when the target already
    // exists.
    new File(to).delete();
    new File(from).renameTo(new File(to));
  }

  void checkStopSelf()
  {
    // Locks the same list as onStartCommand, so an id being added cannot race the empty check.
    synchronized (downloadingIds)
    {
      if (downloadingIds.isEmpty())
        stopSelf();
    }
  }

  static void onQueueEmpty()
  {
    // Clears both slot flags, so the next request uses notification mode unless it brings a slot.
    useSlotNotification = false;
    slotNotificationShown = false;
  }

  static void resetDownloadState()
  {
    lastError = null;
  }

  static void resetProgressState()
  {
    lastPercent = -1;
  }

  static void clearCancelFlag()
  {
    cancelled = false;
  }
}
