/*
 * Sets up memcached for a run from private properties. It optionally starts a local server and,
 * while up, installs a backend factory so SerializingCache creates SpyMemcachedBackend instances.
 * up starts the server before installing the factory, and down clears the factory before stopping
 * the server.
 */
package common.caching.serializing;

import common.Common;

import tiny.Fixture;

import java.io.Serializable;

import org.apache.commons.logging.Log;

public class MemcachedPropertiesFixture implements Fixture {
	private static final Log LOG = Common.getLog();
	private final MemcachedServer server;
	private final SpyMemcachedBackend.MemcachedBackendConfig backendConf;
	private final String instanceId;
	private final String codeVersion;

	private MemcachedPropertiesFixture(String instanceId, String codeVersion) {
		MemcachedServer.MemcachedServerConfig serverConf = MemcachedServer.MemcachedServerConfig.instanceIfEnabled();
		this.server = serverConf != null ? new MemcachedServer(serverConf) : null;
		final SpyMemcachedBackend.MemcachedBackendConfig enabledBackendConf = SpyMemcachedBackend.MemcachedBackendConfig.instanceIfEnabled();
		// A separately enabled backend config wins. Without one, clients point at the local
		// server, and if both are null up installs nothing.
		this.backendConf = enabledBackendConf == null && serverConf != null ?
			serverConf.getBackendConfig() : enabledBackendConf;
		this.instanceId = instanceId;
		this.codeVersion = codeVersion;
	}

	public static MemcachedPropertiesFixture make(String instanceId, String codeVersion) {
		return new MemcachedPropertiesFixture(instanceId, codeVersion);
	}

	@Override
	public void up() throws Exception {
		if (server != null)
			server.up();
		if (backendConf != null) {
			SerializingCache.setSerializingCacheBackendFactory(new SerializingCache.SerializingCacheBackendFactory() {
				@Override
				public <T extends Serializable> SerializingCacheBackend<T> createBackend(boolean shareAcrossCodeVersion, Integer expirationTimeSeconds) {
					LOG.info("Creating MemcachedBackend");
					// Unless the backend is shared across code versions, the code version is
					// appended to the instance ID, so each version keeps its own keys.
					return new SpyMemcachedBackend<T>(backendConf, shareAcrossCodeVersion ? instanceId : instanceId+"-"+codeVersion, expirationTimeSeconds);
				}
			});
		}
	}

	@Override
	public void down() throws Exception {
		SerializingCache.setSerializingCacheBackendFactory(null);
		if (server != null)
			server.down();
	}
}
