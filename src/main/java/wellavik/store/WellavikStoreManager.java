package wellavik.store;

import java.util.EnumMap;
import java.util.Map;

/** The survey engine's key-value stores, one per kind. */
public class WellavikStoreManager {
	public enum SEStore {
		TRANSACTION_CODE
	}

	private final Map<SEStore, MapStore> stores = new EnumMap<SEStore, MapStore>(SEStore.class);

	public WellavikStoreManager() {
		for (SEStore s : SEStore.values()) {
			stores.put(s, new MapStore());
		}
	}

	/** @return a manager of new, empty stores */
	public static WellavikStoreManager createTestInstance() {
		return new WellavikStoreManager();
	}

	public MapStore getStore(SEStore store) {
		return stores.get(store);
	}
}
