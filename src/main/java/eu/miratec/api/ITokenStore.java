package eu.miratec.api;

/**
 * Contract for saving and loading a token-secret pair and for checking whether a token is stored.
 */
public interface ITokenStore {

	public void store(TokenSecretPair tokenSecretPair);
	public TokenSecretPair load();
	public boolean hasToken();
	
}
