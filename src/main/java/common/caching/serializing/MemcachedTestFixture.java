/*
 * Test fixture that starts a memcached server on a free local port and then builds a
 * SpyMemcachedBackend pointed at it, the two chained in that order so the server exists before the
 * client is made. up() also installs a global factory in SerializingCache, so every cache
 * constructed afterwards gets this one backend whatever its sharing or expiry arguments. down()
 * removes that factory before tearing the chain down.
 */
package common.caching.serializing;

import tiny.Fixture;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.util.List;

import tiny.Empty;

public class MemcachedTestFixture<V extends Serializable> implements Fixture {

	private final Fixture fixtures;
	private SpyMemcachedBackend<V> backend;
	
	public MemcachedTestFixture() {
		List<Fixture> fl = Empty.list();
		MemcachedServer.MemcachedServerConfig conf;
		fl.add(new MemcachedServer(conf = new MemcachedServer.MemcachedServerConfig() {
			// The port is chosen once when the config is created, so the server and the backend's
			// server string see the same value.
			private final int port = getFreePort();
			
			@Override
			public int getPort() {
				return port;
			}
		}));
		
		fl.add(new Fixture() {
			@Override
			public void up() throws Exception {
				backend = new SpyMemcachedBackend<V>(new SpyMemcachedBackend.MemcachedBackendConfig() {
					@Override
					public String[] getServers() {
						return new String[] {"localhost:" + conf.getPort()};
					}
				}, null, null);
			}
			
			@Override
			public void down() throws Exception {
				
			}
		});
		
		fixtures = new Fixture.Chained(fl);
	}
	
	/**
	 * Binding to port 0 lets the OS pick an unused port, which is read and released; an
	 * IOException becomes an AssertionError.
	 */
	private static int getFreePort() {
		try {
			ServerSocket ss = new ServerSocket(0);
			int port = ss.getLocalPort();
			ss.close();
			return port;
			
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
	
	public SpyMemcachedBackend<V> getBackend() {
		return backend;
	}

	public void setBackend(SpyMemcachedBackend<V> backend) {
		this.backend = backend;
	}

	@Override
	public void up() throws Exception {
		fixtures.up();
		SerializingCache.setSerializingCacheBackendFactory(new SerializingCache.SerializingCacheBackendFactory() {
			@Override
			public <T extends Serializable> SerializingCacheBackend<T> createBackend(boolean shareAcrossCodeVersion,
					Integer expirationTimeSeconds) {
				@SuppressWarnings("unchecked")
				SerializingCacheBackend<T> b = (SerializingCacheBackend<T>) (SerializingCacheBackend<?>)getBackend();
				return b;
			}
		});
	}

	@Override
	public void down() throws Exception {
		// With the factory cleared, caches created afterwards fall back to a JavaHeapBackend.
		SerializingCache.setSerializingCacheBackendFactory(null);
		fixtures.down();
	}

}
