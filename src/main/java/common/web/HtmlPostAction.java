/*
 * Sends a fixed HTML string as a post action's binary response, declaring text/html with a UTF-8
 * charset and writing the string's UTF-8 bytes to the output stream.
 */
package common.web;

import com.medallia.spider.Task;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class HtmlPostAction extends Task.BinaryDataPostAction {
    private final String html;

    public HtmlPostAction(String html) {
        this.html = html;
    }

    @Override
    protected String getContentType() {
        return CommonWeb.ContentType.TEXT_HTML.getContentType();
    }

    @Override
    protected void writeTo(OutputStream out) throws IOException {
        // Must match the charset declared in the content type
        IOUtils.write(html, out, "UTF-8");
    }
}
