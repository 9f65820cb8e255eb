package common.ws.cluster;

import common.CachedFileThrows;
import common.Workdir;
import common.express.WebappConfig;

import java.util.Properties;

import tiny.Strings;
import tiny.Utils;

/**
 * Simple holder to expose my cluster config
 */
public class NodeConfigBase {

    /**
     * The properties are cached per class, and prop captures what get() returned when the instance
     * was built.
     */
    private static final CachedFileThrows.CachedFile<Properties> CACHED_PROPERTIES = Workdir.cachePrivateProperties("node", false);
    protected final Properties prop = CACHED_PROPERTIES.get();

    public boolean isBackendServicesEnabled() {
        // A missing key means true; any value other than "true" (ignoring case) means false.
        return getBoolPropetyDefTrue("backend-services-enabled");
    }

    public boolean isStartPaused() {
        // A missing key parses as false.
        return Boolean.parseBoolean(getProperty("start-paused"));
    }

    public String getNodeId() {
        return getProperty("node-id");
    }

    /**
     * @return the name of the node this should be listed as and is (hopefully)
     *         referenced from the clusters configuration. If not present in
     *         properties file it falls back to the local webapp name.
     */
    public String getNodeName() {
        // The webapp name is used only when node-id is not set.
        return Utils.coalesce(new String[]{getNodeId(), WebappConfig.getWebappName()});
    }

    protected boolean getBoolPropetyDefTrue(String key) {
        return Boolean.parseBoolean(getProperty(key, "true"));
    }

    /** trimmed version of {@link Properties#getProperty(String)} */
    protected String getProperty(String key) {
        return getProperty(key, null);
    }

    /** trimmed version of {@link Properties#getProperty(String, String)} */
    protected String getProperty(String key, String defaultValue) {
        return Strings.trimmed(prop.getProperty(key, defaultValue));
    }

}
