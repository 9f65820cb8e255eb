/*
 * Renders raw wiki markup to HTML with a new Bliki WikiModel on each call.
 */
package common.wiki;

import info.bliki.wiki.model.IWikiModel;
import info.bliki.wiki.model.WikiModel;

public class WikiParser {

  public static String parseWikiText(String rawWikiText) {
    IWikiModel wm = new WikiModel("", "");
    String html = wm.render(rawWikiText);
    return html;
  } 

}
