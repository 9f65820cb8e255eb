package wellavik.web;

import common.FileManager;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tiny.Empty;

/** The files of the surveys (images, style sheets, scripts), kept in one directory under their keys. */
public class FileStore extends FileManager {
	private static final List<String> EXTENSIONS = Arrays.asList("gif", "jpg", "jpeg", "png", "css", "js", "swf", "pdf");

	private final File dir;

	public FileStore(File dir) {
		this.dir = dir;
		dir.mkdirs();
	}

	@Override
	protected Collection<String> allowedExtensions() {
		return EXTENSIONS;
	}

	@Override
	protected File getFile(String name) {
		return new File(dir, new File(name).getName());
	}

	@Override
	public List<FileEntry> list() {
		List<FileEntry> result = Empty.list();
		for (String name : dir.list()) {
			result.add(new FileEntry(name));
		}
		return result;
	}

	/** Serves the file whose key is the path after the servlet's mount. */
	public static class Servlet extends FileManagerServlet {
		FileStore files;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			String path = req.getPathInfo();
			if (path == null || !files.getFile(path.substring(1)).isFile()) error404(resp, false);
			else serve(files, path.substring(1), req, resp);
		}
	}
}
