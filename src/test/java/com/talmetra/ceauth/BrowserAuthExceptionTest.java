/*
 * Checks how sign-in error codes map to exception codes: a code may come with the OAUTH_ prefix or
 * as a bare number, the unlicensed error becomes NO_LICENSE with a message that names the user,
 * and an unknown code becomes GENERAL_ERROR.
 */
package com.talmetra.ceauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BrowserAuthExceptionTest {

	@Test
	void errorCodesInBothFormsAndUnknownOnes() {
		assertEquals(BrowserAuthException.OAUTH_0020, BrowserAuthException.fromErrorCode("OAUTH_0020", "ann").getCode());
		// The bare number "21" maps to the same code as OAUTH_0021.
		assertEquals(BrowserAuthException.OAUTH_0021, BrowserAuthException.fromErrorCode("21", "ann").getCode());
		assertEquals(BrowserAuthException.OAUTH_0033, BrowserAuthException.fromErrorCode("33", "ann").getCode());
		BrowserAuthException unlicensed = BrowserAuthException.fromErrorCode(BrowserAuthException.INVALID_REQUEST_UNAUTHORIZED, "ann");
		assertEquals(BrowserAuthException.NO_LICENSE, unlicensed.getCode());
		assertTrue(unlicensed.getMessage().contains("ann"), unlicensed.getMessage());
		assertEquals(BrowserAuthException.GENERAL_ERROR, BrowserAuthException.fromErrorCode("OAUTH_0099", "ann").getCode());
	}
}
