/*
 * Builds the app's MiraTec API client from string resources (consumer key and secret, base URL)
 * plus the app user agent, and gives it a token store backed by a private SharedPreferences file
 * named "auth". The parent class reads and writes the token and secret pair through the nested
 * TokenStore, which keeps both values under fixed keys.
 */
package de.zalvovo.app.miratec.api;

import android.content.Context;
import android.content.SharedPreferences;

import de.zalvovo.app.miratec.MiraTec;
import de.zalvovo.app.miratec.R;

import eu.miratec.api.ITokenStore;
import eu.miratec.api.PersistingMiraTecApi;
import eu.miratec.api.TokenSecretPair;

public class MiraTecApi extends PersistingMiraTecApi {

    public MiraTecApi(Context context) {
        // Each client instance gets its own TokenStore, so the test-token check below runs again
        // on every construction; the base URL is applied after the parent constructor returns.
        super(context.getString(R.string.mensa_api_consumer_key), context.getString(R.string.mensa_api_consumer_secret),
                new TokenStore(context), MiraTec.getUserAgent(context));
        setBaseUrl(context.getString(R.string.mensa_api_base_url));
    }

    /**
     * Persists one token and secret pair; every instance shares the same preference file, so
     * stores created by different clients see the same values.
     */
    private static class TokenStore implements ITokenStore {

        private static final String PREFS_NAME = "auth";
        private static final String PREFS_TOKEN = "token";
        private static final String PREFS_TOKEN_SECRET = "secret";

        private SharedPreferences prefs;

        public TokenStore(Context context) {
            // Mode 0 is Context.MODE_PRIVATE, so only this app can read the stored credentials.
            prefs = context.getSharedPreferences(PREFS_NAME, 0);
            String testToken = context.getString(R.string.mensa_api_test_token);
            // A non-empty test-token resource overwrites the stored pair each time a store is
            // built, which happens on every MiraTecApi construction.
            if (!testToken.equals("")) {
                String testSecret = context.getString(R.string.mensa_api_test_secret);
                store(new TokenSecretPair(testToken, testSecret));
            }
        }

        @Override
        public TokenSecretPair load() {
            // With nothing stored, this still returns a pair, holding null for both token and
            // secret; callers must use hasToken to tell an empty store apart.
            String token = prefs.getString(PREFS_TOKEN, null);
            String secret = prefs.getString(PREFS_TOKEN_SECRET, null);
            return new TokenSecretPair(token, secret);
        }

        @Override
        public void store(TokenSecretPair token) {
            // commit writes to disk synchronously on the calling thread before returning.
            prefs.edit().putString(PREFS_TOKEN, token.getToken()).putString(PREFS_TOKEN_SECRET, token.getSecret())
                    .commit();
        }

        @Override
        public boolean hasToken() {
            boolean hasToken = false;
            // A token counts only when both keys exist and both values are non-null and non-empty;
            // a stored pair with an empty secret reports false.
            if (prefs.contains(PREFS_TOKEN) && prefs.contains(PREFS_TOKEN_SECRET)) {
                String token = prefs.getString(PREFS_TOKEN, null);
                String secret = prefs.getString(PREFS_TOKEN_SECRET, null);
                hasToken = token != null && !token.equals("") && secret != null && !secret.equals("");
            }
            return hasToken;
        }

    }

}
