package wellavik.test;

import java.net.URL;
import java.util.Properties;

import wellavik.pub.test.LocalTestWellavik;
import wellavik.web.DeploymentInitializer;

/** The survey engine as DeploymentInitializer wires it, without settings, on a free port. */
public class LocalTestWellavikImp extends LocalTestWellavik {
	private DeploymentInitializer engine;

	@Override
	public void up() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("port", "0");
		engine = new DeploymentInitializer(settings);
		engine.up();
	}

	@Override
	public void down() throws Exception {
		engine.down();
	}

	@Override
	public int getPort() {
		return engine.getPort();
	}

	@Override
	public URL baseUrl() {
		return engine.baseUrl();
	}

	@Override
	public URL getRpcUrl() {
		return engine.url("/rpc");
	}

	@Override
	public URL getUiUrl() {
		return engine.url("/survey/");
	}

	/** The running engine, whose stores tests may reach. */
	public DeploymentInitializer getEngine() {
		return engine;
	}
}
