/*
 * Checks when a CachedFileThrows value is recomputed from its file. A rewrite that moves the
 * modified time, or a different file moved onto the path, forces a new read. A rewrite with the
 * modified time and file key restored keeps the stale cached value. Opening a missing or deleted
 * file fails with NoSuchFileException, while a missing file that update never opens does not. A
 * per-test counter records how many times processing ran, and rewriteFile repeats a write until
 * the modified time actually changes.
 */
package common.test;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import common.CachedFileThrows;
import common.Common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tiny.Encoding;

/**
 * Test both the generic class CachedFile and also some helpful CachedTextFile subclasses.
 */
public class CachedFileTest {
  /**
   * Gives each test a fresh directory that is deleted afterwards.
   */
  @Rule public final TemporaryFolder folder = new TemporaryFolder();

  /**
   * Generic CachedTextFile subclass.
   *
   * @param <X> The type of the result of processing a file.
   */
  private static abstract class CachedTextFile<X> extends CachedFileThrows<X, IOException> {
    public CachedTextFile(Path filepath) {
      super(filepath);
    }

    @Override
    protected X update() throws IOException {
      CharsetDecoder decoder = Encoding.CHARSET_UTF8.newDecoder();
      try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ);
           BufferedReader reader = new BufferedReader(new InputStreamReader(Channels.newInputStream(channel), decoder))) {
        try (FileLock lock = Common.retryFileLock(channel, 0, Long.MAX_VALUE, true)) {
          return process(reader);
        }
      }
    }

    protected abstract X process(BufferedReader reader) throws IOException;
  }

  /**
   * JUnit creates a new instance for each test method, so every test starts this at 0.
   */
  private final AtomicLong counter = new AtomicLong();

  @Test
  public void testOnlyProcessOnce() throws IOException {
    Path path = folder.newFile("testBasic").toPath();
    CachedFileThrows.CachedFile<Integer> obj = new CachedFileThrows.CachedFile<Integer>(path) {
      @Override
      protected Integer update() {
        counter.incrementAndGet();
        return 1;
      }
    };

    assertEquals((Integer) 1, obj.get());
    assertEquals(1, counter.get());
    assertEquals((Integer) 1, obj.get());
    assertEquals(1, counter.get());
  }

  @Test
  public void testReprocess() throws IOException {
    Path path = folder.newFile("testReprocess").toPath();

    rewriteFile(path, "1");
    CachedFileThrows<Integer, IOException> obj = new CachedTextFile<Integer>(path) {
      @Override
      protected Integer process(BufferedReader reader) throws IOException {
        counter.incrementAndGet();
        return Integer.valueOf(reader.readLine());
      }
    };

    assertEquals((Integer) 1, obj.get());
    assertEquals((Integer) 1, obj.get());
    assertEquals(1, counter.get());

    FileTime modifiedTime = Files.getLastModifiedTime(path);

    // Re-write the file, and bump its modified time if the write somehow didn't.
    rewriteFile(path, "2");
    // Guards against the test passing vacuously: the cache must see a changed time for the re-read
    // to count.
    assertThat(Files.getLastModifiedTime(path), not(equalTo(modifiedTime)));

    assertEquals((Integer) 2, obj.get());
    assertEquals((Integer) 2, obj.get());
    // A counter of 2 means exactly one re-read for the two gets after the change.
    assertEquals(2, counter.get());
  }

  /**
   * Writes content as one line in the default charset, so readLine returns it without the line
   * end. The path must already exist, since TRUNCATE_EXISTING without CREATE does not create it.
   * The loop repeats the write while the modified time still equals the earlier one. A null
   * earlier time never matches, so one write is then enough.
   */
  private void rewriteFile(Path path, String content) throws IOException {
    FileTime modifiedTime;
    try {
      modifiedTime = Files.getLastModifiedTime(path);
    } catch (IOException ex) {
      modifiedTime = null;
    }

    for (Poll p : Poll.loop(1L, 2500L, TimeUnit.MILLISECONDS)) {
      Files.write(path, Arrays.asList(content), Charset.defaultCharset(), StandardOpenOption.TRUNCATE_EXISTING);
      p.stopUnless(Objects.equals(modifiedTime, Files.getLastModifiedTime(path)));
    }
  }

  @SuppressWarnings("TimeSpentDoingNonEssentialWork")
  @Test
  public void testModifiedBroken() throws IOException {
    Path path = folder.newFile("testModifiedBroken").toPath();

    rewriteFile(path, "1");
    FileTime modifiedTime = Files.getLastModifiedTime(path);
    Object fileKey = Files.readAttributes(path, BasicFileAttributes.class).fileKey();

    CachedFileThrows<Integer, IOException> obj = new CachedTextFile<Integer>(path) {
      @Override
      protected Integer process(BufferedReader reader) throws IOException {
        counter.incrementAndGet();
        return Integer.valueOf(reader.readLine());
      }
    };

    assertEquals((Integer) 1, obj.get());
    assertEquals((Integer) 1, obj.get());
    assertEquals(1, counter.get());

    // Re-write the file without updating its modified time.
    rewriteFile(path, "2");
    // Restoring the old time makes the rewrite invisible to a time check, while the file key stays
    // the same because the file was truncated in place.
    Files.setLastModifiedTime(path, modifiedTime);

    // Confirm our test is doing what it says.
    assertThat(Files.readAttributes(path, BasicFileAttributes.class).fileKey(), equalTo(fileKey));
    assertThat(Files.getLastModifiedTime(path), equalTo(modifiedTime));

    // The test pins this behavior: the stale 1 comes back and process is not rerun.
    assertEquals((Integer) 1, obj.get());
    assertEquals(1, counter.get());
  }

  /**
   * Detect a replaced file even when its modified time is unchanged.
   */
  @SuppressWarnings("TimeSpentDoingNonEssentialWork")
  @Test
  public void testReplace() throws IOException {
    Path path = folder.newFile("testReplace").toPath();
    // The sibling is written first and then moved over path, so path ends up as a different file
    // with its own file key.
    Path second = path.resolveSibling("testReplaced");

    rewriteFile(path, "1");
    Files.write(second, Arrays.asList("2"), Charset.defaultCharset());
    FileTime modifiedTime = Files.getLastModifiedTime(path);
    Object fileKey = Files.readAttributes(path, BasicFileAttributes.class).fileKey();

    CachedFileThrows<Integer, IOException> obj = new CachedTextFile<Integer>(path) {
      @Override
      protected Integer process(BufferedReader reader) throws IOException {
        counter.incrementAndGet();
        return Integer.valueOf(reader.readLine());
      }
    };

    assertEquals((Integer) 1, obj.get());

    // Replace the file with a different file with different content.
    Files.move(second, path, StandardCopyOption.REPLACE_EXISTING);
    Files.setLastModifiedTime(path, modifiedTime);

    // Confirm our test is doing what it says.
    assertThat(Files.readAttributes(path, BasicFileAttributes.class).fileKey(), not(equalTo(fileKey)));
    assertThat(Files.getLastModifiedTime(path), equalTo(modifiedTime));

    assertEquals((Integer) 2, obj.get());
    assertEquals(2, counter.get());
  }

  @Test(expected = NoSuchFileException.class)
  public void testMissing() throws IOException {
    // Resolving a sibling that is never created gives a path inside the temporary folder that does
    // not exist; FileChannel.open in update throws.
    Path path = folder.newFile("testMissing").toPath().resolveSibling("nonexistant");

    new CachedTextFile<Void>(path) {
      @Override
      protected Void process(BufferedReader ignored) throws IOException {
        return null;
      }
    }.get();
  }

  @Test
  public void testMissingUnused() throws IOException {
    Path path = folder.newFile("testMissingUnused").toPath().resolveSibling("nonexistant");
    // update never opens the file, so get succeeds: a missing file by itself does not make get
    // throw.
    new CachedFileThrows.CachedFile<Void>(path) {
      @Override
      protected Void update() {
        return null;
      }
    }.get();
  }

  @Test(expected = NoSuchFileException.class)
  public void testDeleted() throws IOException {
    Path path = folder.newFile("testDelete").toPath();

    rewriteFile(path, "1");
    CachedFileThrows<Integer, IOException> obj = new CachedTextFile<Integer>(path) {
      @Override
      protected Integer process(BufferedReader reader) throws IOException {
        counter.incrementAndGet();
        return Integer.valueOf(reader.readLine());
      }
    };

    assertEquals((Integer) 1, obj.get());
    // Deleting after a successful cached read must make the next get fail rather than return the
    // cached 1.
    Files.delete(path);
    obj.get();
  }
}
