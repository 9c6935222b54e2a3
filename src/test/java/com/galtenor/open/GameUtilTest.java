/*
 * Tests GameUtil's file helpers on small zips built in a temporary folder. It covers
 * computeFileMd5 on a missing file and copyMetaInfo's merge of a host's META-INF entries with a
 * jar's other entries.
 */
package com.galtenor.open;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameUtilTest
{
  @Rule
  public final TemporaryFolder folder = new TemporaryFolder();

  File zip(String... names) throws Exception
  {
    File file = this.folder.newFile();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
    {
      for (String name : names)
      {
        out.putNextEntry(new ZipEntry(name));
        // Each entry's content is its own name, so contents can still be checked after the merge.
        out.write(name.getBytes());
      }
    }
    return file;
  }

  @Test
  public void md5AndMetaInfo() throws Exception
  {
    GameUtil util = new GameUtil(RuntimeEnvironment.getApplication());
    assertNull(util.computeFileMd5(this.folder.getRoot() + "/missing"));

    File jar = zip("META-INF/GAME.SF", "classes.dex");
    util.copyMetaInfo(zip("META-INF/HOST.SF", "host.dex").getPath(), jar.getPath());
    try (ZipFile merged = new ZipFile(jar))
    {
      // GAME.SF and host.dex are gone: only the host's META-INF entries and the jar's non-META-INF
      // entries survive, with the host entries first.
      assertArrayEquals(new Object[] {"META-INF/HOST.SF", "classes.dex"}, merged.stream().map(ZipEntry::getName).toArray());
      assertArrayEquals("classes.dex".getBytes(), merged.getInputStream(merged.getEntry("classes.dex")).readAllBytes());
    }
  }
}
