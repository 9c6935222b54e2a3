/*
 * Wraps Notification.Builder: callers set the public fields, call prepare to copy them into the
 * builder, and then call build.
 */
package com.galtenor.open.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class NotificationBuilder
{
  public PendingIntent contentIntent;
  public CharSequence contentText;
  public CharSequence contentTitle;
  private final Notification.Builder builder;

  public NotificationBuilder(Context context)
  {
    this.builder = new Notification.Builder(context);
  }

  public NotificationBuilder setSmallIcon(int icon)
  {
    this.builder.setSmallIcon(icon);
    return this;
  }

  public void prepare()
  {
    // Fields set after prepare do not reach the notification unless prepare runs again.
    this.builder.setContentIntent(this.contentIntent).setContentText(this.contentText).setContentTitle(this.contentTitle);
  }

  public Notification build()
  {
    return this.builder.build();
  }
}
