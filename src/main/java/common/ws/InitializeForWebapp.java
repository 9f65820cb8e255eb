package common.ws;

import common.Workdir;

import java.io.File;

import javax.servlet.ServletContext;

/**
 * Points the Workdir temp dir at the servlet context's temp dir.
 *
 */
public class InitializeForWebapp {
  /*
   * Only the first call takes effect; later calls are ignored.
   */
  static boolean doneOnce = false;
  /**
   * Takes the container's temp dir from the standard servlet context attribute. The assertion
   * expects no "tempdir" system property to be set.
   */
  public static void setWorkDirHack(ServletContext ctx) throws Error {
    if (doneOnce) { return; }
    doneOnce = true;
    assert System.getProperty("tempdir")==null : "is anyone using this?";
    Workdir.setTempDir((File)ctx.getAttribute("javax.servlet.context.tempdir"));
  }
}
