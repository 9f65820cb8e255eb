/*
 * Stores cache values in memcached through the spymemcached client. A config loaded from the
 * "memcached" properties names the servers, and equal configs share a single memoized client.
 * Every key is prefixed and hashed before it reaches memcached, and getMulti maps the hashes back
 * to the caller's keys. Reads wait a bounded time and report any failure as a miss rather than
 * throwing.
 */
package common.caching.serializing;

import common.Common;
import common.Workdir;
import common.caching.ConcurrentMemoizingMap;

import tiny.Func;
import tiny.Funcs;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.spy.memcached.DefaultConnectionFactory;
import net.spy.memcached.MemcachedClient;

import org.apache.commons.logging.Log;

import tiny.Empty;
import tiny.Encoding;
import tiny.Strings;
import tiny.Utils;

public class SpyMemcachedBackend<V extends Serializable> implements SerializingCacheBackend<V> {

	static final Log LOG = Common.getLog();

	static {
		// route spymemcached logging through Log4J
		System.setProperty("net.spy.log.LoggerImpl", "net.spy.log.Log4JLogger");
	}
	
	/**
	 * Backend settings read from the "memcached" properties; an empty property set means memcached
	 * is not configured.
	 */
	public static class MemcachedBackendConfig {

		protected final Properties p;

		public MemcachedBackendConfig() {
			this(Workdir.loadProperties("memcached", false));
		}
		
		protected MemcachedBackendConfig(Properties p) {
			this.p = p;
		}
		
		/**
		 * Returns a config if any memcached properties were loaded, otherwise null.
		 */
		public static MemcachedBackendConfig instanceIfEnabled() {
			MemcachedBackendConfig mc = new MemcachedBackendConfig();
			return (mc.p.isEmpty() ? null : mc);
		}
		
		public String[] getServers() {
			// Without a "servers" property, the default is a single local server on port 11211.
			return Strings.trim(p.getProperty("servers", "127.0.0.1:11211").split(","));		// comma-separated host:port entries
		}
		
		public List<InetSocketAddress> getServersInetSocketAddresses() {
			return Funcs.map(Arrays.asList(getServers()), new Func<String, InetSocketAddress>() {
				@Override
				public InetSocketAddress call(String address) {
					// Each entry must be host:port, for example "localhost:11211" gives host
					// "localhost" and port 11211; an entry without a colon fails when indexing the
					// port.
					String[] adr = address.split(":");
					return new InetSocketAddress(adr[0], Integer.parseInt(adr[1]));				
				}
			});
		}
		
		/**
		 * Configs serve as memo keys for shared clients. hashCode uses only the properties, while
		 * equals also compares getServers(), so subclasses that override the server list with the
		 * same properties share a hash bucket but stay distinct.
		 */
		@Override
		public int hashCode() {
			return p.hashCode();
		}
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof MemcachedBackendConfig
			&& ((MemcachedBackendConfig)o).p.equals(p)
			&& Arrays.equals(((MemcachedBackendConfig)o).getServers(), getServers())) {
				return true;
			}
			return false;
		}
	}

	/**
	 * One MemcachedClient is created lazily per distinct config on first lookup and is then reused
	 * by every backend built with an equal config.
	 */
	private final static ConcurrentMemoizingMap<MemcachedBackendConfig, MemcachedClient> backendMemoMap = new ConcurrentMemoizingMap<MemcachedBackendConfig, MemcachedClient>() {
		@Override
		public MemcachedClient loadValueForKey(MemcachedBackendConfig conf) {
			try {
				List<InetSocketAddress> servers = conf.getServersInetSocketAddresses();
				LOG.info("Creating MemcachedClient instance for servers: " + servers);
				
				return new MemcachedClient(new DefaultConnectionFactory() {
		        	@Override
		    		public boolean isDaemon() {
		    			// Daemon I/O threads keep the client from holding the JVM open at exit.
		    			return true;
		    		}
		        }, servers);
				
			} catch (IOException e) {
				// The loader cannot throw checked exceptions, so connection setup failures are
				// rethrown unchecked.
				throw new RuntimeException(e);
			}
		}
	};
	
	/**
	 * Used as the expiry when the constructor is given null.
	 */
	private static final int DEFAULT_EXPIRATION_TIME = Integer.MAX_VALUE;
	private static final int DEFAULT_GET_TIMEOUT_MS = 1000;

	private final MemcachedClient mc;
	private final String keyPrefix;
	
	private final int expirationTimeSeconds;

	public SpyMemcachedBackend(MemcachedBackendConfig conf, String keyPrefix, Integer expirationTimeSeconds) {
		mc = backendMemoMap.get(conf);
		this.keyPrefix = keyPrefix;
		// A null expiration falls back to DEFAULT_EXPIRATION_TIME.
		this.expirationTimeSeconds = Utils.coalesce(expirationTimeSeconds, DEFAULT_EXPIRATION_TIME);
	}
	
	@Override
	public void delete(String key) {
		mc.delete(hash(key));
	}

	@Override
	public V get(String key) {
		try {
			@SuppressWarnings("unchecked")
			V v = (V) mc.asyncGet(hash(key)).get(DEFAULT_GET_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			return v;
			
		} catch (TimeoutException e) {
			return null;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} catch (ExecutionException e) {	
			LOG.warn("Exception while fetching key " + key, e.getCause());
			return null;
		}
	}
	
	@Override
	public Map<String, V> getMulti(Collection<String> keys) {
		// Maps each hashed key to its original so results can be returned under the caller's keys;
		// duplicate input keys collapse to one entry.
		Map<String, String> hashToKeyMap = Empty.hashMap();
		for (String k : keys) {
			hashToKeyMap.put(hash(k), k);
		}
		
		Map<String, V> m;
		try {
			// Any failure of the bulk fetch returns an empty map, so the caller treats every
			// requested key as missing.
			m = Common.uncheckedCast(mc.asyncGetBulk(hashToKeyMap.keySet().toArray(new String[0])).get(DEFAULT_GET_TIMEOUT_MS, TimeUnit.MILLISECONDS));			
			
		} catch (TimeoutException e) {
			return Collections.emptyMap();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return Collections.emptyMap();
		} catch (ExecutionException e) {	
			LOG.warn("Exception while fetching keys " + keys, e.getCause());
			return Collections.emptyMap();
		}
		
		// map each hash back to its original key
		Map<String, V> values = Empty.hashMap();
		for (Map.Entry<String, V> me : m.entrySet()) {
			values.put(hashToKeyMap.get(me.getKey()), me.getValue());
		}
		
		return values;
	}
	
	@Override
	public void add(String key, V value) {
		// add stores the value only if the key is absent, whereas set below overwrites.
		mc.add(hash(key), this.expirationTimeSeconds, value);
	}

	@Override
	public void set(String key, V value) {
		mc.set(hash(key), this.expirationTimeSeconds, value);
	}
	
	private String hash(String key) {
		// The key sent to memcached is the MD5 of prefix plus key, for example prefix "a" and key
		// "1" hash "a1", so different prefixes keep entries for the same key apart.
		return Encoding.md5(keyPrefix == null ? key : keyPrefix + key);
	}
	
}
