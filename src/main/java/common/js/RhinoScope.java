/*
 * Holds one process-wide Rhino context factory and a sealed standard-objects scope, built once
 * when the enum instance is created. Callers run code through call or callGeneric. They create
 * per-run scopes with getScopeInstance, which puts a fresh top-level object over the shared scope,
 * so script globals stay separate while built-ins are shared.
 */
package common.js;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Singleton scope used for executing Rhino functions.
 */
public enum RhinoScope {
        INSTANCE;
	
        public static interface ContextActionGeneric<R> extends ContextActionGenericThrowing<R, RuntimeException> {
        }
        /**
         * Lets callGeneric pass a checked exception of type E from the action through unchanged.
         */
        public static interface ContextActionGenericThrowing<R, E extends Exception> {
                R run(Context cx) throws E;
        }
        
        private final ScriptableObject scope;
        private final ContextFactory factory = new ContextFactory() {
                @Override
                protected boolean hasFeature(Context cx, int featureIndex) {
                        switch (featureIndex) {
                                // With dynamic scope on, functions resolve free names against the
                                // scope they are called from, which suits many scopes sharing one
                                // prototype.
                                case Context.FEATURE_DYNAMIC_SCOPE:
                                        return true;
                        }
                        return super.hasFeature(cx, featureIndex);
                }
        };
        
        private RhinoScope() {
                factory.addListener(new ContextFactory.Listener() {
                        public void contextReleased(Context cx) {}
                
                        public void contextCreated(Context cx) {
                                // Applied to every context this factory creates, including the one
                                // used below to build the shared scope.
                                cx.setLanguageVersion(Context.VERSION_1_8);
                                cx.setOptimizationLevel(9);
                        }
                });
                
                scope = (ScriptableObject) factory.call(new ContextAction() {
                        public ScriptableObject run(Context cx) {
                                // The second argument seals the standard objects, so scripts
                                // cannot alter the shared built-ins.
                                return cx.initStandardObjects(null, true);
                        }
                });
        }
        
        public static ScriptableObject getPrototype() {
                return INSTANCE.scope;
        }
        
        public static Object call(ContextAction ca) {
                return INSTANCE.factory.call(ca);
        }
        
        public static <R, E extends Exception> R callGeneric(ContextActionGenericThrowing<R, E> ca) throws E {
        	// Each enterContext is matched by Context.exit in the finally block, also when run
        	// throws.
        	Context cx = INSTANCE.factory.enterContext();
                try {
                	return ca.run(cx);
        		} finally {
        			Context.exit();
        		}
        }

        public static ContextFactory getFactory() {
                return INSTANCE.factory;
        }
	
	public static ScriptableObject getScopeInstance(Context cx) {
		return getScopeInstance(cx, INSTANCE.scope);
	}

	public static ScriptableObject getScopeInstance(Context cx, Scriptable prototype) {
		Scriptable scope = cx.newObject(prototype);
		// Without a parent, names the new object lacks are looked up only through its prototype
		// chain.
		scope.setParentScope(null); //don't have parent scopes
		scope.setPrototype(prototype);
		return (ScriptableObject) scope;
	}
}
