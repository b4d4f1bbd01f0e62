/*
 * Checks the licence refusal texts that the release start shows, through the static
 * getFlexlmErrorMessage and the private getMessage. FlexLM codes choose a message, some of them
 * depending on the seat preference property. User lists are pulled out of the text, and semicolons
 * become line breaks. The properties a test sets are cleared after each test.
 */
package com.talmetra.cityengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.macrovision.flexlm.Authorization;
import com.macrovision.flexlm.FlexlmException;
import com.talmetra.ceauth.BrowserAuthException;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The licence refusal messages of the release start. */
class ReleaseApplicationTest {

	private static String message(int code, String text) {
		return ReleaseApplication.getFlexlmErrorMessage(new FlexlmException(code, text));
	}

	@AfterEach
	void clearSeatPreference() {
		System.clearProperty("SEAT_PREFERENCE_CITYENGINE");
		System.clearProperty("cityengine.portalURL");
	}

	private static String licenceMessage(Throwable failure) throws ReflectiveOperationException {
		// getMessage is private, so it is called by reflection on a new instance.
		Method getMessage = ReleaseApplication.class.getDeclaredMethod("getMessage", Throwable.class);
		getMessage.setAccessible(true);
		return (String) getMessage.invoke(new ReleaseApplication(), failure);
	}

	@Test
	void unreachableSignInServiceReachesTheStartAsConnectionFailure() throws Exception {
		int port;
		// The socket binds a free loopback port and is closed again, which leaves a port where
		// nothing listens, so the connection fails.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		System.setProperty("cityengine.portalURL", "http://localhost:" + port);
		new Activator().requestNULToken();
		// the empty token that requestNULToken makes when it catches the ExecutionException
		assertEquals("", Authorization.ceToken.serviceURL);
		Throwable failure = Authorization.ceToken.getException();
		assertEquals(BrowserAuthException.CONNECTION_ERROR, ((BrowserAuthException) failure).getCode());
		assertEquals(I18N.CANNOT_CONNECT_TO_SERVER_INTERNET.value(), licenceMessage(failure));
		// Code 3 with the text "Cannot connect to server: <host>: ..." gives the domain message
		// for that host.
		assertEquals(I18N.CANNOT_CONNECT_TO_SERVER_DOMAIN.value("portal.example.com"),
				licenceMessage(new BrowserAuthException("Cannot connect to server: portal.example.com: Name or service not known", 3)));
		assertEquals(I18N.LICENSE_SERVER_UNAVAILABLE.value(), licenceMessage(new FlexlmException(-15, "x")));
		assertEquals("a\nb", licenceMessage(new BrowserAuthException("a;b", BrowserAuthException.NO_LICENSE)));
	}

	@Test
	void codesWithTheirOwnMessage() {
		assertEquals(I18N.NO_LICENSE.value() + I18N.NO_LICENSE_FILES_FOUND.value(), message(-1, "x"));
		assertEquals(I18N.LICENSE_SERVER_UNAVAILABLE.value(), message(-15, "x"));
		assertEquals(I18N.SYSTEM_CLOCK_OFF.value(), message(-170, "x"));
		assertEquals(I18N.INCORRECT_PRODUCT_VERSION_LICENSE.value(com.talmetra.cityengine.version.Version.VERSION_MAJOR,
				com.talmetra.cityengine.version.Version.VERSION_MINOR), message(-21, "x"));
	}

	@Test
	void seatPreferenceChoosesTheMessageOfMinus5AndMinus156() {
		// Without a seat preference, -5 gives the fixed-licence message and -156 returns the raw
		// text.
		assertEquals(I18N.NO_FIXED_LICENSE.value("CityEngine"), message(-5, "x"));
		assertEquals("x", message(-156, "x"));
		System.setProperty("SEAT_PREFERENCE_CITYENGINE", "Float");
		assertEquals(I18N.NO_FLOATING_LICENSE.value("CityEngine"), message(-5, "x"));
		System.setProperty("SEAT_PREFERENCE_CITYENGINE", "NamedUser");
		assertEquals(I18N.ACCOUNT_COULD_NOT_AUTHORIZE.value("CityEngine"), message(-5, "x"));
		assertEquals(I18N.ACCOUNT_COULD_NOT_AUTHORIZE.value("CityEngine"), message(-156, "x"));
	}

	@Test
	void userListsOfMinus4Minus24AndMinus35() {
		String nl = System.lineSeparator();
		// Worked case: after the marker, "feat#@bob;lock" splits into feature feat, user bob and
		// the rest ";lock". The text before the marker is dropped.
		assertEquals(I18N.MAX_USERS_REACHED.value() + nl + I18N.LICENSE_USE_WITH_USER_LIST.value("bob", "feat", ";lock"),
				message(-4, "busy __!USER_LIST!__feat#@bob;lock"));
		assertEquals(I18N.USERS_QUEUED_FOR_LICENSE.value() + nl + I18N.LICENSED_USER_LIST.value("ann, bob"),
				message(-24, "q __!USER_LIST!__ann, bob"));
		assertEquals(I18N.QUEUED_FOR_LICENSE.value() + nl + "a\nb", message(-35, "a;b"));
		String cut = message(-4, "__!USER_LIST!__" + "u".repeat(700));
		// 700 u characters are cut to 600 and "..." is added, so the part after the first line is
		// 603 characters long.
		assertTrue(cut.endsWith("...") && cut.length() == (I18N.MAX_USERS_REACHED.value() + nl).length() + 603, cut);
	}

	@Test
	void otherCodesFallBackToTheCleanedMessage() {
		// The "Error List Returned 12: x" segment is dropped, and the remaining semicolons become
		// line breaks.
		assertEquals("a\nb\nc", message(-999, "a;Error List Returned 12: x;b;c"));
	}
}
