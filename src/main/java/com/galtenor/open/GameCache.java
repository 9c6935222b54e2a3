/*
 * Locates game storage and reads process state. gameProcesses picks the app's colon-named
 * processes, which isGameRunning and GameUtil.killThirdProcesses use; isForeground checks the main
 * process; selectTargetDir picks a storage root with enough room. cfg files are Java properties
 * files with a single path key, written by writeConfig and read back by readConfig.
 */
package com.galtenor.open;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

final class GameCache
{
  final Context context;

  GameCache(Context context)
  {
    this.context = context;
  }

  // the game runs in the app's own processes other than its main one
  static List<ActivityManager.RunningAppProcessInfo> gameProcesses(Context context)
  {
    List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
    // Matches names that begin with the package name and a colon, so the main process, whose name
    // is exactly the package, is left out.
    for (ActivityManager.RunningAppProcessInfo process : ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses())
      if (process.processName.startsWith(context.getPackageName() + ":"))
        processes.add(process);
    return processes;
  }

  boolean isGameRunning(String gameId)
  {
    return !gameProcesses(this.context).isEmpty();
  }

  boolean isForeground(String packageName)
  {
    for (ActivityManager.RunningAppProcessInfo process : ((ActivityManager)this.context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses())
      if (process.processName.equals(packageName))
        return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    return false;
  }

  String selectTargetDir(long size)
  {
    List<String> roots = new ArrayList<>();
    // Internal storage is tried first, so it wins whenever it has room.
    roots.add("/data/data/" + this.context.getPackageName() + "/");
    // GameUtil.getInstance is null until some GameUtil has been constructed, so one must exist
    // before this call.
    if (GameUtil.getInstance().hasExternalStorage())
      roots.add(Environment.getExternalStorageDirectory().toString() + "/." + this.context.getPackageName() + "/");
    for (String root : roots)
    {
      new File(root).mkdirs();
      // getUsableSpace is 0 for a root that could not be created, so any size above 0 skips that
      // root.
      if (new File(root).getUsableSpace() >= size)
        return root;
    }
    // Returns null when no root has the room, as GameCacheTest shows with Long.MAX_VALUE.
    return null;
  }

  static CacheEntry readConfig(String path) throws IOException
  {
    Properties properties = new Properties();
    try (InputStream in = new FileInputStream(path))
    {
      properties.load(in);
    }
    CacheEntry entry = new CacheEntry();
    // A file without a path key gives a null path.
    entry.path = properties.getProperty("path");
    return entry;
  }

  static void writeConfig(String path, CacheEntry entry, boolean overwrite) throws IOException
  {
    // both callers replace the cfg that is there
    File file = new File(path);
    file.getParentFile().mkdirs();
    Properties properties = new Properties();
    // Properties.setProperty throws on a null value, so entry.path must be set.
    properties.setProperty("path", entry.path);
    try (OutputStream out = new FileOutputStream(file))
    {
      properties.store(out, null);
    }
  }

  static void removeOtherCopy(String resDir, String gameLib)
  {
    // Deletes the installed jar and its cfg. File.delete ignores files that are missing.
    new File(resDir + "jar/" + gameLib + ".jar").delete();
    new File(resDir + "config/" + gameLib + ".cfg").delete();
  }
}
