/*
 * Drives DownloadComponentService under Robolectric against a local HTTP server that serves APK
 * builds from the target folder. Tests then check files under the internal res dir, broadcasts,
 * notifications and killed processes. Each test starts the service and polls until it stops
 * itself, so assertions run only after the worker is done. The server can hold back half the body,
 * which lets the cancel test send its cancel mid-download. The on-disk tree is wiped before and
 * after each test, so jar and cfg files don't carry over.
 */
package com.galtenor.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class DownloadComponentServiceTest
{
  /**
   * This is where the service writes, because selectTargetDir(0) always picks the internal root
   * for this package.
   */
  static final String RES = "/data/data/com.galtenor.open/game_res/3rd/";
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Counts requests to /game.jar, so the test can check how many times a failing download was
   * tried.
   */
  final AtomicInteger requests = new AtomicInteger();
  HttpServer server;

  // DownloadTask's internal storage is /data/data/<package>/ on this machine too
  static void clean() throws Exception
  {
    if (new File("/data/data/com.galtenor.open").exists())
      try (var files = Files.walk(Paths.get("/data/data/com.galtenor.open")))
      {
        // Reverse order deletes the deepest paths first, so each directory is already empty when
        // its turn comes.
        files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
      }
  }

  @Before
  public void setUp() throws Exception
  {
    clean();
    // Port 0 lets the system pick a free port, and serve reads it back to build the URL.
    this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    this.server.start();
  }

  @After
  public void tearDown() throws Exception
  {
    this.server.stop(0);
    clean();
  }

  // serves the body in two halves, the second once go is counted down; no body: 404
  String serve(byte[] body, CountDownLatch sent, CountDownLatch go)
  {
    this.server.createContext("/game.jar", exchange -> {
      this.requests.incrementAndGet();
      // A length of -1 means no body. With a body, the full length is declared even though it is
      // written in two parts.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null)
      {
        exchange.getResponseBody().write(body, 0, body.length / 2);
        exchange.getResponseBody().flush();
        // Signals that the first half has been sent, so the test knows the download loop is
        // running.
        sent.countDown();
        try
        {
          // Blocks the handler thread until the test releases the rest of the body.
          go.await();
        }
        catch (InterruptedException e)
        {
        }
        exchange.getResponseBody().write(body, body.length / 2, body.length - body.length / 2);
      }
      exchange.close();
    });
    return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/game.jar";
  }

  String serve(byte[] body)
  {
    // The go latch starts at zero, so the whole body is sent without waiting.
    return serve(body, new CountDownLatch(1), new CountDownLatch(0));
  }

  Intent request(String url)
  {
    // gameId g1 and gameLib game give jar/game.* paths under RES.
    return new Intent(this.app, DownloadComponentService.class).putExtra("url", url).putExtra("gameId", "g1").putExtra("gameLib", "game");
  }

  DownloadComponentService start(Intent request) throws Exception
  {
    // create runs onCreate, then startCommand runs onStartCommand, which starts the worker thread.
    DownloadComponentService service = Robolectric.buildService(DownloadComponentService.class, request).create().startCommand(0, 1).get();
    waitForStop(service);
    return service;
  }

  static void waitForStop(DownloadComponentService service) throws InterruptedException
  {
    // Polls every 50 ms up to 600 times, about 30 seconds, before asserting.
    for (int i = 0; (i < 600) && (!shadowOf(service).isStoppedBySelf()); i++)
      Thread.sleep(50);
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  Intent broadcast(String action)
  {
    // Returns the first matching broadcast, so a test that starts the service twice clears the
    // list in between.
    for (Intent intent : shadowOf(this.app).getBroadcastIntents())
      if (intent.getAction().equals(DownloadComponentService.ACTION_PREFIX + action))
        return intent;
    return null;
  }

  String string(String name)
  {
    // Looks up string resources by name, so messages are checked against the app's resources
    // rather than literals.
    return this.app.getString(this.app.getResources().getIdentifier(name, "string", this.app.getPackageName()));
  }

  static String md5(byte[] bytes) throws Exception
  {
    // Lowercase hex, the same format as GameUtil.computeFileMd5.
    return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
  }

  static byte[] apk(String name) throws Exception
  {
    return Files.readAllBytes(Paths.get("target", name));
  }

  @Test
  public void downloadsInstallsAndNotifies() throws Exception
  {
    byte[] apk = apk("open.ap_");
    // The md5 extra matches the served body, so the downloaded file passes its check.
    start(request(serve(apk)).putExtra("md5", md5(apk)).putExtra("flags", 0x4000));

    assertTrue(new File(RES + "jar/game.jar").exists());
    assertTrue(new File(RES + "config/game.cfg").exists());
    Intent success = broadcast("UPDATE_SUCCESS");
    assertEquals(1, success.getIntExtra("versionCode", 0));
    assertEquals("game", success.getStringExtra("pkg"));
    assertEquals("official", success.getStringExtra("cpmeta"));
    // The finished notification uses id 98, separate from the progress notification's 99.
    Notification done = shadowOf((NotificationManager)this.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(98);
    assertEquals("Game Center", shadowOf(done).getContentTitle());
    assertEquals(string("lebian_dl_status_downloaded"), shadowOf(done).getContentText());
    Intent launch = shadowOf(done.contentIntent).getSavedIntent();
    assertEquals("com.galtenor.open.platform.gameplugin.action.START_FROM_SHORTCUT", launch.getAction());
    assertEquals(RES + "jar/game.jar", launch.getStringExtra("extra.apk.path"));
  }

  @Test
  public void cancelStopsTheDownload() throws Exception
  {
    CountDownLatch sent = new CountDownLatch(1);
    CountDownLatch go = new CountDownLatch(1);
    Intent request = request(serve(apk("open.ap_"), sent, go));
    // Built directly instead of through start, because start would block until the service stops
    // while the server is still holding the body back.
    DownloadComponentService service = Robolectric.buildService(DownloadComponentService.class, request).create().startCommand(0, 1).get();
    // Waits until half the body is sent, so the cancel arrives mid-download.
    sent.await();
    // Sends a second start command to the same service, carrying only the cancel flag.
    service.onStartCommand(new Intent(this.app, DownloadComponentService.class).putExtra("cancel", true), 0, 2);
    go.countDown();
    waitForStop(service);

    assertFalse(new File(RES + "jar/game.jar").exists());
    assertNull(broadcast("UPDATE_SUCCESS"));
    assertNull(broadcast("DOWNLOAD_ERROR"));
    // By the end of the run the flag has been cleared again, so a later request is not cancelled
    // from the start.
    assertFalse(DownloadComponentService.cancelled);
  }

  @Test
  public void failuresAreReported() throws Exception
  {
    start(request(serve(null)));
    // A 404 is requested five times in all before the failure is reported.
    assertEquals(5, this.requests.get());
    assertTrue(broadcast("DOWNLOAD_FAILED").getStringExtra("error").contains("game.jar"));
    assertEquals(string("lebian_Download_Error"), broadcast("DOWNLOAD_ERROR").getStringExtra("message"));

    shadowOf(this.app).clearBroadcastIntents();
    // Removes the 404 handler so serve can register the APK on the same path.
    this.server.removeContext("/game.jar");
    // An md5 of "0" can never match, which forces the mismatch branch; both the temp file and the
    // final jar must be gone afterwards.
    start(request(serve(apk("open.ap_"))).putExtra("md5", "0"));
    assertEquals(string("lebian_MD5_mismatch"), broadcast("DOWNLOAD_ERROR").getStringExtra("message"));
    assertFalse(new File(RES + "jar/game.jar.tmp").exists());
    assertFalse(new File(RES + "jar/game.jar").exists());
  }

  Intent patchRequest(byte[] oldApk, byte[] newApk) throws Exception
  {
    ByteArrayOutputStream patch = new ByteArrayOutputStream();
    // Diff builds the patch from the old APK to the new one, the inverse of Patch.patch in the
    // service.
    Diff.diff(oldApk, newApk, patch);
    return request(serve(patch.toByteArray())).putExtra("omd5", md5(oldApk)).putExtra("nmd5", md5(newApk));
  }

  @Test
  public void patchesTheAppsOwnApk() throws Exception
  {
    byte[] newApk = apk("open-2.ap_");
    // a lib of its own: Robolectric keeps an APK that it has parsed by its path, across tests
    start(patchRequest(Files.readAllBytes(Paths.get(this.app.getPackageResourcePath())), newApk).putExtra("gameLib", "patched"));

    // the installed jar is the new APK, checked against nmd5 before GameUtil.copyMetaInfo rewrote it
    assertTrue(new File(RES + "jar/patched.jar").exists());
    // Version 2 shows that the installed jar is the second build, produced from the patch.
    assertEquals(2, broadcast("UPDATE_SUCCESS").getIntExtra("versionCode", 0));
    assertEquals(md5(newApk), broadcast("UPDATE_SUCCESS").getStringExtra("md5"));
  }

  @Test
  public void patchBranches() throws Exception
  {
    byte[] newApk = apk("open-2.ap_");
    Files.createDirectories(Paths.get(RES + "jar"));
    // The installed jar already equals the new APK, so the run ends with no download error and no
    // success broadcast, yet it still writes the cfg and the prefs entry.
    Files.write(Paths.get(RES + "jar/game.jar"), newApk);
    start(patchRequest(apk("open.ap_"), newApk));
    assertNull(broadcast("DOWNLOAD_ERROR"));
    assertNull(broadcast("UPDATE_SUCCESS"));
    assertFalse(new File(RES + "jar/game.patch").exists());
    assertTrue(new File(RES + "config/game.cfg").exists());
    assertEquals("game.cfg", this.app.getSharedPreferences("excl_lb_extractInfo", 0).getString("components", null));

    this.server.removeContext("/game.jar");
    new File(RES + "jar/game.jar").delete();
    // The omd5 here is taken from three arbitrary bytes and no installed jar remains, so the
    // service reports the original-file mismatch.
    start(patchRequest(new byte[] {1, 2, 3}, newApk));
    assertEquals(string("lebian_MD5_of_original_file_mismatch"), broadcast("DOWNLOAD_ERROR").getStringExtra("message"));
  }

  @Test
  public void stagesTheUpdateWhileTheGameRuns() throws Exception
  {
    ActivityManager.RunningAppProcessInfo main = new ActivityManager.RunningAppProcessInfo("com.galtenor.open", 100, null);
    main.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
    // The main process is cached and a :game process exists, so the game counts as running while
    // the app is in the background.
    ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo("com.galtenor.open:game", 4242, null);
    shadowOf((ActivityManager)this.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(main, game));
    start(request(serve(apk("open.ap_"))));

    // While the game runs, the jar and cfg go to ready/ instead of the live folders, and
    // STATE_CHANGED with state 1 is sent.
    assertTrue(new File(RES + "ready/jar/game.jar").exists());
    assertTrue(new File(RES + "ready/config/game.cfg").exists());
    assertEquals(1, broadcast("STATE_CHANGED").getIntExtra("state", 0));
    // Nothing is killed at once; the kill happens only when the main looper runs the posted check.
    assertFalse(ShadowProcess.wasKilled(4242));
    // Advancing the paused main looper by five minutes runs whatever was posted within that time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
    assertTrue(ShadowProcess.wasKilled(4242));
  }
}
