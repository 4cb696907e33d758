package com.geensys.ab.licensing;

/* Stand-in for the tool layer's licence server client: this server grants no token, ever. */
public class SellaRoLicenseManagement {

	private static final SellaRoLicenseManagement DEFAULT = new SellaRoLicenseManagement();

	public static SellaRoLicenseManagement getDefault() {
		return DEFAULT;
	}

	/** Asks the server for the named token; the answer is always a refusal. */
	public Token getToken(String name) {
		return new Token(false);
	}

	/** A token request's answer: checkout tells whether the token was granted. */
	public static class Token {
		public final boolean checkout;

		Token(boolean checkout) {
			this.checkout = checkout;
		}
	}
}
