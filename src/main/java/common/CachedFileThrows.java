package common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Objects;

import tiny.Pair;

/**
 * Wraps a file that, when updated, triggers recalculation of some object {@code X}.
 */
public abstract class CachedFileThrows<X, T extends Throwable> {

  protected final Path path;

  public abstract static class CachedFile<X> extends CachedFileThrows<X, RuntimeException> {

    public CachedFile(Path filepath) {
      super(filepath);
    }

    @Override
    protected abstract X update();
  }

  private static final Object UNINITIALIZED = new Object();
  /**
   * Sentinel that tells "never computed" apart from update() returning null. It is never returned,
   * because get() replaces it first.
   */
  private volatile X cached = (X) UNINITIALIZED;
  /**
   * File key plus modification time, so a replaced file is noticed even if its time matches. Null
   * when the attributes cannot be read.
   */
  private volatile Pair<Object, FileTime> lastFileState;

  public CachedFileThrows(Path filepath) {
    path = filepath;
  }

  protected abstract X update() throws T;

  public X get() throws T {
    // Fast path without locking while the cached value is still current.
    if (cached == UNINITIALIZED || !Objects.equals(lastModifiedOrNull(), lastFileState)) {
      synchronized (this) {
        Pair<Object, FileTime> fileTime = lastModifiedOrNull();
        // Re-check under the lock, another thread may already have refreshed the value.
        if (cached == UNINITIALIZED || !Objects.equals(fileTime, lastFileState)) {
          // If update() throws, neither field changes, so the next get() tries again.
          cached = update();
          // Uses the state read before update(), so a write made during update() triggers another
          // refresh.
          lastFileState = fileTime;
        }
      }
    }
    return cached;
  }

  private Pair<Object, FileTime> lastModifiedOrNull() {
    try {
      BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
      return Pair.cons(attributes.fileKey(), attributes.lastModifiedTime());
    } catch (IOException e) {
      // Let's call it null.
      return null;
    }
  }
}
