package common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tiny.Encoding;

/**
 * Stores files under keys derived from their content, and loads them by key. Limits both the file
 * sizes and the types that can be uploaded.
 */
public abstract class FileManager {

  /** Prefix used by servlets to identify file keys in a URL. */
  public static final String FILE_PREFIX = "/file:/";

  /**
   * Files that are larger than this size will be rejected.
   */
  public int getMaxFileSize() {
    // 200 KiB, that is 204,800 bytes. Checked both when storing and when loading.
    return 200 * 1024;
  }

  /** Set of file extensions that are permitted. Should not include the "." prefix */
  protected abstract Collection<String> allowedExtensions();

  /**
   * Returns the file object for the given key in this store.
   */
  protected abstract File getFile(String name) throws IOException;

  /** Returns a list of FileEntry objects for all available files. */
  public abstract List<FileEntry> list() throws IOException;

  /**
   * Looks up a FileEntry from a given key. This may or may not represent a valid file. Returns null
   * if the key is null.
   */
  public FileEntry getEntry(String key) {
    // Not validated, so the entry may name a file that does not exist.
    return key == null ? null : new FileEntry(key);
  }

  /**
   * Entry representing a specific file that can be resolved from a {@link FileManager}. Instances of
   * this class are otherwise lightweight, only functioning like a pointer to files.
   */
  public class FileEntry {
    private final String key;

    public FileEntry(String key) {
      this.key = key;
    }

    public byte[] load() throws IOException {
      return FileManager.this.load(key);
    }

    public boolean exists() throws IOException {
      return FileManager.this.exists(key);
    }

    public String getKey() {
      return key;
    }

    @Override
    public String toString() {
      return getKey();
    }

    /**
     * Equality and hash use the key only, so entries from different managers with the same key are
     * equal.
     */
    @Override
    public int hashCode() {
      return key.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof FileEntry)) {
        return false;
      }
      return key.equals(((FileEntry) obj).key);
    }
  }

  private String hashCode(byte[] data) {
    // The key depends only on content, so identical bytes always map to the same key.
    return Encoding.hexEncode(Encoding.md5(data));
  }

  /**
   * Stores a file with a given name. Returns the entry for the key under which it was stored.
   */
  public FileEntry store(byte[] data, String origName) throws IOException {
    // Limit file sizes
    int length = data.length;
    if (length > getMaxFileSize()) {
      throw new IOException("File is too big");
    }

    // Limit file types
    String extension = Common.getFileExtension(origName).toLowerCase();
    if (!allowedExtensions().contains(extension)) {
      throw new IOException("File type '" + extension + "' not permitted. Valid types are "
          + allowedExtensions());
    }

    // Compute the hash to form the file key.
    String hash = hashCode(data);

    // Look for the existing file. If the file exists, don't write it again.
    hash = hash.concat("." + extension);
    File onDisk = getFile(hash);

    // Serialize the bytes to disk
    if (!onDisk.exists()) {
      FileOutputStream os = new FileOutputStream(onDisk);
      try {
        os.write(data);
      } finally {
        os.close();
      }
    }

    // Return the file key.
    return new FileEntry(hash);
  }

  /** Loads the data for the given key. */
  protected byte[] load(String key) throws IOException {
    // Look up the file and return it
    File file = getFile(key);
    if (!file.exists()) {
      throw new IOException(file + " for key " + key + " does not exist");
    }

    // Check the file size on disk to avoid reading overly large data into memory
    if (file.length() > getMaxFileSize()) {
      throw new IOException("File is too big");
    }

    // Read the entire file in one go
    int len = (int) file.length();
    byte[] data = new byte[len];
    FileInputStream is = new FileInputStream(file);
    try {
      // A short read is treated as a failure, not retried.
      if (is.read(data) != len) {
        throw new IOException("Could not read the entire file");
      }
    } finally {
      is.close();
    }
    return data;
  }

  /** @return Whether the file with given key is already stored */
  protected boolean exists(String fileKey) throws IOException {
    return getFile(fileKey).exists();
  }

  /**
   * Servlet to serve files from a {@link FileManager} by name.
   */
  public static abstract class FileManagerServlet extends FileServlet {
    /**
     * Served as PERMANENT because the content behind a key never changes.
     */
    protected void serve(FileManager fm, String file, HttpServletRequest request,
        HttpServletResponse response) throws IOException {
      FileEntry fe = fm.getEntry(file);
      if (fe.exists()) {
        serve(fe.load(), file, request, response, FileServletOptions.PERMANENT);
      } else {
        error404(response, false);
      }
    }
  }
}
