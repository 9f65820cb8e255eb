/*
 * Wire collection of named files whose bytes travel as each element's body.
 */
package wellavik.pub.ws;

import common.xml.XMarkup;
import common.xml.tag.XAttr;
import common.xml.tag.XBody;
import common.xml.tag.XChild;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import java.util.List;

import tiny.Empty;

@XType("file-data-collection")
public class FileDataCollection {
  /**
   * Includes the inner file type so its elements are recognized.
   */
  public static final XMarkup<FileDataCollection> MARKUP = XMarkup.forClass(FileDataCollection.class).include(FileData.class);

  @XType("file-data")
  public static class FileData {
    @XAttr("name")
    public String name;
    /**
     * Carried as the element body rather than an attribute.
     */
    @XBody
    public byte[] data;
  }

  @XChild
  @XOptional
  public List<FileData> imgs = Empty.list();

}
