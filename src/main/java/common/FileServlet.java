/*
 * Writes a file's bytes to an HTTP response with headers chosen by options. The byte-array
 * overload wraps the data in a stream. The short stream overload uses the servlet's creation time
 * as the Date header and passes no Last-Modified or length. All overloads end in the full serve,
 * which sets headers, handles caching, then copies the body. serveWithPDFHeaders feeds a file
 * through the same path, and error404 writes a small not-found page.
 */
package common;

import common.web.CommonWeb;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.EnumSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tiny.Clock;
import tiny.CollUtils;
import tiny.MimeType;
import tiny.web.HttpHeaders;

public abstract class FileServlet extends HttpServlet {

  public static enum FileServletOptions {
    /**
     * Adds cache-forever headers, and answers with 304 Not Modified if the request carries an
     * If-Modified-Since or If-None-Match header.
     */
    PERMANENT,
    /**
     * Adds no cache headers at all; serve rejects this option when it is combined with PERMANENT.
     */
    OMIT_CACHE_HEADERS,
    /** Indicate that the file should be downloaded (not rendered) by adding Content-Disposition header as "attachment". */
    ADD_CONTENT_DISPOSITION
  }

  /**
   * Set once per servlet instance, so all responses from the short overloads share one Date value.
   */
  private final Date bootTimeStamp = Clock.now();

  protected void serve(byte[] data, String name, HttpServletRequest request, HttpServletResponse response,
      FileServletOptions... options) throws IOException {
    serve(new ByteArrayInputStream(data), name, request, response, options);
  }

  protected void serve(InputStream input, String fileName, HttpServletRequest request,
      HttpServletResponse response, FileServletOptions... options) throws IOException {
    // Passing the options through an EnumSet and back to an array drops duplicates.
    final EnumSet<FileServletOptions> optionSet = CollUtils.enumSetOf(FileServletOptions.class,
        options);
    serve(input, fileName, request, response, this.bootTimeStamp, null, null,
        CollUtils.toArray(FileServletOptions.class, optionSet));
  }

  protected void serve(InputStream input, String fileName, HttpServletRequest request,
      HttpServletResponse response, Date date, Date lastModified, Integer contentLength,
      FileServletOptions... options) throws IOException {
    final EnumSet<FileServletOptions> optionSet = CollUtils.enumSetOf(FileServletOptions.class,
        options);
    // The finally closes input on every exit, including the 304 return and the option-conflict
    // exception.
    try {
      // Headers
      {
        // Header Content-type if available
        String mimeType = MimeType.getMimeType(fileName);
        if (mimeType != null) {
          response.setHeader("Content-Type", mimeType);
        }

        // Header Date if available
        if (date != null) {
          response.setDateHeader("Date", date.getTime());
        }

        // Header Last-Modified if available
        if (lastModified != null) {
          response.setDateHeader("Last-Modified", lastModified.getTime());
        }

        // Header Content-Length if available
        if (contentLength != null) {
          response.setContentLength(contentLength);
        }

        // Cache headers
        if (optionSet.contains(FileServletOptions.PERMANENT)
            && optionSet.contains(FileServletOptions.OMIT_CACHE_HEADERS)) {
          throw new IllegalArgumentException(
              "An HTTP response cannot be set to both be permanent and to omit headers.");
        } else if (optionSet.contains(FileServletOptions.PERMANENT)) {
          HttpHeaders.addCacheForeverHeaders(response);
          // Use client cache (i.e. don't output anything) if requested through one of these
          // headers
          if (request.getHeader("If-Modified-Since") != null
              || request.getHeader("If-None-Match") != null) {
            // Any request carrying either header gets 304 with no body; the header's value is
            // never compared with anything.
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return;
          }
        } else if (!optionSet.contains(FileServletOptions.OMIT_CACHE_HEADERS)) {
          // This is the default when neither cache option is given.
          HttpHeaders.addNoCacheHeaders(response);
        }
        if (optionSet.contains(FileServletOptions.ADD_CONTENT_DISPOSITION)) {
          CommonWeb.addContentDispositionAttachmentHeader(response, fileName);
        }
      }

      // File contents
      OutputStream output = response.getOutputStream();
      // Flushing commits the status and headers before the body is copied.
      output.flush();
      IO.copyAndCloseOutput(input, output);
    } finally {
      input.close();
    }
  }

  protected void serveWithPDFHeaders(File file, HttpServletRequest request,
      HttpServletResponse response, boolean isIE) throws IOException {
    final EnumSet<FileServletOptions> optionSet = EnumSet
        .of(FileServletOptions.ADD_CONTENT_DISPOSITION);
    Date now = Clock.now();
    // For IE the private Cache-Control set here is kept, because OMIT_CACHE_HEADERS stops serve
    // from adding its no-cache headers.
    if (isIE) {
      response.setHeader("Cache-Control", "private");
      optionSet.add(FileServletOptions.OMIT_CACHE_HEADERS);
    }
    // Date and Last-Modified are both now, and Content-Length is sent only when toIntOrNull gives
    // a value. The stream opened here is closed by serve's finally.
    serve(new FileInputStream(file), file.getName(), request, response, now, now,
        Common.toIntOrNull(file.length()), CollUtils.toArray(FileServletOptions.class, optionSet));
  }

  protected void error404(HttpServletResponse response, boolean permanent) throws IOException {
    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    response.setHeader("Content-Type", "text/html");
    // With permanent set, clients may cache the 404 as well.
    if (permanent) {
      HttpHeaders.addCacheForeverHeaders(response);
    }
    PrintWriter writer = response.getWriter();
    writer.println("// No such resource");
    writer.close();
  }
}
