/*
 * Checks that selectTargetDir returns null when no storage root has enough space.
 */
package com.galtenor.open;

import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameCacheTest
{
  @Test
  public void noRootWithRoomIsNull()
  {
    Application app = RuntimeEnvironment.getApplication();
    // Constructed only to register the instance that selectTargetDir reads through getInstance.
    new GameUtil(app);
    assertNull(new GameCache(app).selectTargetDir(Long.MAX_VALUE));
  }
}
