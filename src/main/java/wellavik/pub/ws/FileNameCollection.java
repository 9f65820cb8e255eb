/*
 * Wire list of file names, used both to offer files and to answer with names.
 */
package wellavik.pub.ws;

import common.IHasName;
import common.xml.XMarkup;
import common.xml.tag.XAttr;
import common.xml.tag.XChild;
import common.xml.tag.XConstructor;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import java.util.List;

import tiny.Empty;

@XType("file-name-collection")
public class FileNameCollection {
  public static final XMarkup<FileNameCollection> MARKUP = XMarkup.forClass(FileNameCollection.class).include(SingleFile.class);

  @XType("file")
  public static class SingleFile implements IHasName {
    @XAttr
    public String name;

    /**
     * Package-private no-argument constructor for the XML layer; code builds files with a name.
     */
    @XConstructor
    SingleFile() {}

    public SingleFile(String name) {
      this.name = name;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  /**
   * Optional, so an empty list may leave no children.
   */
  @XChild
  @XOptional
  public List<SingleFile> imgs = Empty.list();
}
