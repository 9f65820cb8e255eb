/*
 * Builds view states, turns them into a state string, and reads them back either through a mocked
 * request or through the string constructor. The first test also sends an svs cookie and shows
 * that processViewState stores its result as a request attribute and returns that stored object on
 * a second call. The others show that nulled or removed values reach the next state string, and
 * that a changed string is refused.
 */
package common.typetagging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/** View state carried by a request (memento parameter and svs cookie), its changes and its checksum. */
public class ViewStateRequestTest {
	private static final ScratchTag<Integer> PAGE = ScratchTag.itag(2000001);
	private static final ScratchTag<String> NAME = ScratchTag.tag(String.class, 2000002);
	private static final ScratchTag<Integer> SVS_TOKEN = ScratchTag.itag(2000003);
	/**
	 * A flipper tag named "vsrtFlip" with default 0. The cookie below sets it to 1.
	 */
	private static final ScratchTag<Integer> FLIPPER = Scratchpad.jsFlipper(2000004, "vsrtFlip", 0);

	@Test
	public void stateAndSvsCookieComeBackFromTheRequest() throws Exception {
		ViewState vs = new ViewState();
		vs.put(PAGE, 3);
		vs.put(NAME, "Åse");
		vs.put(SVS_TOKEN, 77);
		HttpServletRequest req = mock(HttpServletRequest.class);
		when(req.getParameter(ViewState.MEMENTO_KEY)).thenReturn(vs.getState());
		// The cookie carries 77, the value stored under SVS_TOKEN, and vsrtFlip.1, which comes
		// back below as FLIPPER equal to 1.
		when(req.getCookies()).thenReturn(new Cookie[] { new Cookie(ViewState.SVS_KEY, "77-vsrtFlip.1") });
		ViewState got = ViewState.processViewState(req, SVS_TOKEN);
		assertEquals(Integer.valueOf(3), got.get(PAGE));
		assertEquals("Åse", got.get(NAME));
		assertEquals(Integer.valueOf(1), got.get(FLIPPER));
		verify(req).setAttribute(ViewState.REQUEST_KEY, got);
		when(req.getAttribute(ViewState.REQUEST_KEY)).thenReturn(got);
		assertSame(got, ViewState.processViewState(req, SVS_TOKEN));
	}

	@Test
	public void removedValueLeavesTheState() throws Exception {
		ViewState vs = new ViewState();
		vs.put(PAGE, 3);
		vs.put(NAME, "x");
		// The state string is taken once before the changes, so the later calls must reflect the
		// put and remove that follow, not an earlier result.
		vs.getState();
		vs.put(PAGE, null);
		assertNull(new ViewState(vs.getState()).get(PAGE));
		vs.remove(NAME);
		assertNull(new ViewState(vs.getState()).get(NAME));
	}

	@Test(expected = ViewState.InvalidStateStringException.class)
	public void tamperedStateIsRefused() throws Exception {
		ViewState vs = new ViewState();
		vs.put(PAGE, 123456);
		String s = vs.getState();
		// Only the last character is swapped, A for B or B for A, so the string keeps its length
		// yet fails the check.
		new ViewState(s.substring(0, s.length() - 1) + (s.endsWith("A") ? "B" : "A"));
	}
}
