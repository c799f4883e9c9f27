/*
 * The token and the secret are set only by the constructor; the class has no setters.
 */
package eu.miratec.api;

/**
 * An OAuth access token with its secret.
 */
public class TokenSecretPair {
	private String token;
	private String secret;

	public TokenSecretPair(String token, String secret) {
		this.token = token;
		this.secret = secret;
	}

	public String getToken() {
		return token;
	}

	public String getSecret() {
		return secret;
	}
}
