package common.ws.cluster.util;

import common.services.RpcService;
import common.services.ServiceAdapter;
import common.services.ServiceRegistry;
import common.ws.ServiceDef;
import common.ws.ServiceServlet;
import common.ws.SimpleResult;
import common.ws.SimpleService;
import common.ws.SimpleServiceDef;
import common.ws.cluster.ClusterRPCBase;
import common.xml.XMarkup;

import tiny.exception.PermanentlyBroken;
import tiny.exception.TemporaryFailure;

/**
 * Simple helper to provide cluster-wide cache invalidation.
 */
public class InvalidationHandler<X> {

    public interface Invalidatable<X> {
        void invalidateNoNotify(X x);
    }

    /**
     * Volatile because start and stop write it, while invalidate may read it on other threads.
     * Null means not started, or stopped.
     */
    private volatile ClusterRPCBase clusterRPC;
    protected final SimpleServiceDef<X> invalidationSvcDefinition;
    protected final Invalidatable<X> target;

    /**
     * @param clazz
     * @param serviceKeySuffix
     *            suffix appended to the simple classname to form the service
     *            key for this class of msgs.
     */
    public InvalidationHandler(Class<X> clazz, String serviceKeySuffix,
            final Invalidatable<X> target) {
        this.target = target;
        // For example Foo with suffix "-x" gives key "Foo-x" and description "pkg.Foo-x". The key
        // must match on every node for the broadcast to be received.
        String key = clazz.getSimpleName() + serviceKeySuffix;
        String description = clazz.getName() + serviceKeySuffix;
        this.invalidationSvcDefinition = new SimpleServiceDef<>(
                XMarkup.forClass(clazz), key, description);
    }

    public InvalidationHandler(Class<X> clazz, final Invalidatable<X> target) {
        this(clazz, "", target);
    }

    /**
     * Register to receive invalidations from this (and other) nodes in the
     * cluster.
     *
     * @param serviceRegistry
     * @param xmlRpcServlet
     * @param clusterRPC
     */
    public void registerInvalidationRPC(ServiceRegistry serviceRegistry,
            ServiceServlet xmlRpcServlet, final ClusterRPCBase clusterRPC) {
        // Register our generic invalidation service
        serviceRegistry.registerService(new RpcService(xmlRpcServlet,
                createInvalidationService()));
        serviceRegistry.registerService(new ServiceAdapter(
                invalidationSvcDefinition.getKey() + "-Invalidate-RPC") {
            @Override
            public void start() throws Exception {
                InvalidationHandler.this.clusterRPC = clusterRPC;
            }

            @Override
            public void stop() {
                InvalidationHandler.this.clusterRPC = null;
            }
        });
    }

    protected SimpleService<X> createInvalidationService() {
        return new SimpleService<X>(invalidationSvcDefinition) {
            @Override
            public SimpleResult execute(X rpc) throws TemporaryFailure,
            PermanentlyBroken, ServiceDef.NoException {
                // The receiving side uses the no-notify variant, so handling an incoming
                // invalidation never triggers another broadcast.
                target.invalidateNoNotify(rpc);
                return SimpleResult.success("invalidated");
            }
        };
    }

    /**
     * Invalidate this cached item/value and ask all other servers if possible
     * to do so, too.
     */
    public void invalidate(X x) {
        // Reads the field once, so a concurrent stop cannot null it between the check and the
        // call.
        ClusterRPCBase crpc = clusterRPC; // volatile
        // Before start or after stop, only this node is invalidated. Otherwise the broadcast
        // reaches this node too, through its own RPC service.
        if (crpc == null) {
            target.invalidateNoNotify(x);
        } else {
            crpc.invokeBroadcast(invalidationSvcDefinition, x);
        }
    }
}
