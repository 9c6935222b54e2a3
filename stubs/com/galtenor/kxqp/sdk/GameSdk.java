// Stand-in for the game plugin runtime's SDK, which the host program provides on a device; only what DownloadTask calls.
package com.galtenor.kxqp.sdk;

import dalvik.system.DexClassLoader;

public final class GameSdk
{
  private static final GameSdk instance = new GameSdk();

  public static GameSdk getInstance()
  {
    return instance;
  }

  // loading the jar through a DexClassLoader makes the platform optimize its dex into optimizedDir
  public void doDexOpt(String apkPath, String optimizedDir, String libDir)
  {
    new DexClassLoader(apkPath, optimizedDir, libDir, GameSdk.class.getClassLoader());
  }
}
