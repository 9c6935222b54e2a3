package com.galtenor.open;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The README's start command, not part of the test run: does the host's part. It builds the intent from
// `am startservice`-style arguments in -Dstart ("--es key value", "--ei key 1", "--ez key true"), starts
// DownloadComponentService with it, waits until the service stops itself and prints what came back.
@RunWith(RobolectricTestRunner.class)
public class StartService
{
  @Test
  public void start() throws Exception
  {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(app, DownloadComponentService.class);
    String[] args = System.getProperty("start", "").trim().split("\\s+");
    for (int i = 0; i + 2 < args.length; i += 3)
      if (args[i].equals("--ei"))
        intent.putExtra(args[i + 1], Integer.parseInt(args[i + 2]));
      else if (args[i].equals("--ez"))
        intent.putExtra(args[i + 1], Boolean.parseBoolean(args[i + 2]));
      else
        intent.putExtra(args[i + 1], args[i + 2]);
    DownloadComponentService service = Robolectric.buildService(DownloadComponentService.class, intent).create().startCommand(0, 1).get();
    while (!shadowOf(service).isStoppedBySelf())
      Thread.sleep(100);

    for (Intent report : shadowOf(app).getBroadcastIntents())
      System.out.println("broadcast " + report.getAction() + " " + report.getExtras());
    for (Notification notification : shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
      System.out.println("notification " + shadowOf(notification).getContentTitle() + ": " + shadowOf(notification).getContentText());
    if (new File("/data/data/" + app.getPackageName() + "/game_res").exists())
      Files.walk(Paths.get("/data/data/" + app.getPackageName() + "/game_res")).forEach(path -> System.out.println("file " + path));
    if (new File(app.getDataDir(), "shared_prefs").exists())
      for (String prefs : new File(app.getDataDir(), "shared_prefs").list())
        System.out.println("prefs " + prefs + " " + app.getSharedPreferences(prefs.replace(".xml", ""), 0).getAll());
  }
}
