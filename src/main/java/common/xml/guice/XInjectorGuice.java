package common.xml.guice;

import common.xml.XException;
import common.xml.XInjector;

import com.google.inject.Injector;

/**
 * Fills the objects read from XML from a Guice injector. Objects are made like XInjector.DEFAULT
 * does (zero-arg constructor, which may be private: XML classes mark it @XConstructor), then get
 * their members injected.
 */
public class XInjectorGuice implements XInjector {
	private final Injector injector;

	public XInjectorGuice(Injector injector) {
		this.injector = injector;
	}

	@Override
	public void inject(Object x) {
		injector.injectMembers(x);
	}

	@Override
	public Object create(Class<?> clazz) throws XException {
		Object x = XInjector.DEFAULT.create(clazz);
		inject(x);
		return x;
	}
}
