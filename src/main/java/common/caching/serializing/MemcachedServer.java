/*
 * Runs a memcached process as a test fixture. The config reads the binary, port and memory size
 * from private properties, with defaults. A restarting thread builds the command line and waits on
 * the process, and up blocks until the port accepts TCP connections. down asks the thread to stop
 * and joins it, after which up may run again. The config can also give a backend config that
 * points clients at this local server.
 */
package common.caching.serializing;

import common.Common;
import common.ProcessIOWrapper;
import common.RestartOnFailureThread;
import common.Workdir;

import tiny.Fixture;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;

import tiny.Empty;
import tiny.Rethrow;
import tiny.Strings;

public class MemcachedServer implements Fixture {
	private static final Log LOG = Common.getLog();
	/**
	 * Set by each constructor call, so it refers to the most recently built server.
	 */
	static MemcachedServer instance;

	public static class MemcachedServerConfig {
		protected final Properties p;

		public MemcachedServerConfig() {
			this(Workdir.loadPrivateProperties("memcached-server", false));
		}

		protected MemcachedServerConfig(Properties p) {
			this.p = p;
		}

		public static MemcachedServerConfig instanceIfEnabled() {
			MemcachedServerConfig mc = new MemcachedServerConfig();
			// An empty property set means no server is configured.
			return mc.p.isEmpty() ? null : mc;
		}

		public String getBin() {
			return p.getProperty("bin");
		}

		public int getPort() {
			return Integer.parseInt(p.getProperty("port", "11221"));
		}

		public int getSizeInMb() {
			return Integer.parseInt(p.getProperty("size-in-mb", "64"));
		}

		public SpyMemcachedBackend.MemcachedBackendConfig getBackendConfig() {
			return new SpyMemcachedBackend.MemcachedBackendConfig() {
				@Override
				public String[] getServers() {
					return new String[] {"127.0.0.1:"+MemcachedServerConfig.this.getPort()};
				}
			};
		}
	}

	private static class MemcachedServerThread extends RestartOnFailureThread {
		private final MemcachedServerConfig conf;
		public MemcachedServerThread(MemcachedServerConfig conf) { super("memcached"); this.conf = conf; }

		private List<String> cmds;

		@Override
		protected void syncInit() throws FileNotFoundException {
			cmds = Empty.list();
			String bin = conf.getBin();
			if (Strings.hasContent(bin))
				cmds.add(bin);
			else
				Common.addExecutableToCommand(cmds, "memcached");
			cmds.add("-p"); cmds.add(String.valueOf(conf.getPort()));
			// -U 0 turns off memcached's UDP listener, and -m gives its memory limit in megabytes.
			cmds.add("-U"); cmds.add("0");
			cmds.add("-m"); cmds.add(String.valueOf(conf.getSizeInMb()));
		}

		@Override
		protected void mainLoop() throws InterruptedException {
			LOG.debug("Starting memcached-server: "+cmds);
			ProcessIOWrapper pw;
			try {
				pw = ProcessIOWrapper.sink(new ProcessBuilder(cmds).start()).bufferStderr();
			} catch (IOException e) {
				throw Rethrow.rethrowWithComment(e, "command failed: "+cmds);
			}
			LOG.debug("waiting for memcached-server");
			try {
				pw.waitFor();
			} catch (Exception e) {
				throw new RuntimeException("memcached was terminated: "+pw.getBufferedStderrString(), e);
			}
			// Reaching this line means the process returned, which is reported as a failure with
			// its buffered stderr.
			throw new RuntimeException("memcached exited: "+pw.getBufferedStderrString());
		}

		public void waitUntilReady() throws InterruptedException {
			waitForPortOpen(conf.getPort());
		}

		private static void waitForPortOpen(int port) throws InterruptedException {
			// Polls every 50 ms until a connect succeeds. A refused connection means the server is
			// not listening yet; any other I/O error is fatal.
			while (true) {
				try {
					Socket s = new Socket("127.0.0.1", port);
					s.close();
					LOG.debug("Port "+port+" is open");
					return;
				} catch (ConnectException ce) {
					LOG.debug("Port "+port+" not yet open, waiting...");
					Thread.sleep(50);
				} catch (IOException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	private MemcachedServerThread mcThread;
	private final MemcachedServerConfig conf;

	public MemcachedServer(MemcachedServerConfig conf) {
		this.conf = conf;
		instance = this;
	}

	@Override
	public void up() throws Exception {
		assert mcThread == null; // sanity
		LOG.debug("Starting memcached-server");
		// A null config falls back to the default, property-backed one.
		mcThread = new MemcachedServerThread(conf != null ? conf : new MemcachedServerConfig());
		mcThread.start();
		mcThread.waitUntilReady();
	}

	@Override
	public void down() throws Exception {
		LOG.debug("Stopping memcached-server");
		mcThread.requestStopThread();
		mcThread.join();
		// Cleared so the assertion in up holds on the next start.
		mcThread = null;
	}
}
