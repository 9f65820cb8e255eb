package wellavik.store;

import java.util.concurrent.atomic.AtomicBoolean;

/** Switch that stops writes to the secondary (backup) store. */
public class SecondaryStoreControl {
	public static final AtomicBoolean DISABLE_SECONDARY_STORE = new AtomicBoolean(false);
}
