/*
 * Collects device and file helpers for the download code and registers each new instance as the
 * one getInstance returns, which GameCache relies on. It hashes files, reads version codes from
 * APK archives, and kills the app's game processes. It also rebuilds a jar so that its META-INF
 * entries come from the host APK.
 */
package com.galtenor.open;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

final class GameUtil
{
  private static GameUtil instance;
  final Context context;

  GameUtil(Context context)
  {
    this.context = context;
    // Each construction replaces the shared instance, so getInstance returns the last one built.
    instance = this;
  }

  static GameUtil getInstance()
  {
    return instance;
  }

  String computeFileMd5(String path)
  {
    // Any failure, including a missing file, gives null rather than an exception; GameUtilTest
    // checks the missing-file case.
    try (InputStream in = new FileInputStream(path))
    {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; )
        digest.update(buffer, 0, n);
      StringBuilder hex = new StringBuilder();
      // Writes two lowercase hex digits per byte, so an MD5 result is always 32 characters.
      for (byte b : digest.digest())
        hex.append(String.format("%02x", b));
      return hex.toString();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  boolean hasExternalStorage()
  {
    // Only a fully mounted, writable state counts, so read-only media give false.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  PackageInfo getPackageInfo(String path)
  {
    return this.context.getPackageManager().getPackageArchiveInfo(path, 0);
  }

  int getVerCodeFromApk(String path)
  {
    PackageInfo info = getPackageInfo(path);
    // Returns 0 when the file is not a parsable APK.
    return info == null ? 0 : info.versionCode;
  }

  void killThirdProcesses()
  {
    for (ActivityManager.RunningAppProcessInfo process : GameCache.gameProcesses(this.context))
      Process.killProcess(process.pid);
  }

  // the host APK's META-INF entries replace the jar's own; the jar's other entries are copied unchanged
  void copyMetaInfo(String hostApk, String jar) throws IOException
  {
    // The result is built beside the jar and then renamed over it, so the jar is replaced only
    // once the merged file is complete.
    File merged = new File(jar + ".meta");
    try (ZipFile host = new ZipFile(hostApk); ZipFile game = new ZipFile(jar); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(merged)))
    {
      // Host entries are written first, then the jar's non-META-INF entries, and GameUtilTest
      // checks this order.
      copyEntries(host, out, true);
      copyEntries(game, out, false);
    }
    // If the rename fails, the .meta file is left in place and the method throws.
    if (!merged.renameTo(new File(jar)))
      throw new IOException("can't replace " + jar);
  }

  private static void copyEntries(ZipFile zip, ZipOutputStream out, boolean metaInf) throws IOException
  {
    for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); )
    {
      ZipEntry entry = entries.nextElement();
      // Keeps only the entries whose META-INF status matches the flag: true copies only META-INF
      // entries, and false copies only the others.
      if (entry.getName().startsWith("META-INF/") != metaInf)
        continue;
      ZipEntry copy = new ZipEntry(entry);
      // The copied entry would keep its old compressed size, which no longer matches after
      // recompression, so the size is cleared and ZipOutputStream records the new one.
      copy.setCompressedSize(-1);
      out.putNextEntry(copy);
      try (InputStream in = zip.getInputStream(entry))
      {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
          out.write(buffer, 0, n);
      }
      out.closeEntry();
    }
  }

  String getClientChId()
  {
    try
    {
      // Reads the client_chid meta-data string. If the package is not found, the method returns
      // null.
      return this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("client_chid");
    }
    catch (PackageManager.NameNotFoundException e)
    {
      return null;
    }
  }
}
