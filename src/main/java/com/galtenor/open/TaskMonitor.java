package com.galtenor.open;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

// the running DownloadTasks, and the state of an update that they tell the app
final class TaskMonitor
{
  final List<DownloadTask> tasks = new ArrayList<>();

  synchronized void add(DownloadTask task)
  {
    this.tasks.add(task);
  }

  synchronized void remove(DownloadTask task)
  {
    this.tasks.remove(task);
  }

  // state 1: an update is staged while the game runs
  void onStateChanged(DownloadComponentService service, int state)
  {
    service.report(new Intent(DownloadComponentService.ACTION_PREFIX + "STATE_CHANGED").putExtra("state", state));
  }
}
