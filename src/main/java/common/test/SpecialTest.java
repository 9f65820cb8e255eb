package common.test;

import java.net.URL;

/**
 * Marker interfaces, allows the testing framework to run only those tests that it needs to.
 */
public interface SpecialTest
{

	public interface ExtendedTimeout extends SpecialTest {} // standard timeout may not be sufficiently long

	public interface Functional	extends SpecialTest {} // everything that is not unit tests per-se

	public interface Broken		extends SpecialTest	{} // should pass, but does not

	public interface OnlyManual	extends SpecialTest {} // could not work as an automatic test

	public interface Slow		extends SpecialTest {} // long-running

	/* Note: includes RequiresSelenium etc */
	public interface RequiresWebapp		extends SpecialTest { void setBaseURL(URL url); } // requires a running webapp

	public interface RequiresSelenium	extends RequiresWebapp {
		void setSelenium(Object selenium);
	}

	public interface RequiresSpecialDb		extends OnlyManual {} // requires a special dataset or cluster

	public interface RequiresSpecialSetup		extends SpecialTest {} // requires some other special setup

}
