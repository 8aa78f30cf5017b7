/*
 * Stand-in for Google Play services (com.google.android.gms) in this project.
 * What a sign-in asks for: an ID token for a server client id, and the e-mail address.
 * GoogleSignInClient hands back only the account fields that were asked for.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false);

    final String serverClientId;
    final boolean requestsEmail;

    private GoogleSignInOptions(String serverClientId, boolean requestsEmail) {
        this.serverClientId = serverClientId;
        this.requestsEmail = requestsEmail;
    }

    public static final class Builder {
        private String serverClientId;
        private boolean requestsEmail;

        public Builder(GoogleSignInOptions options) {
            this.serverClientId = options.serverClientId;
            this.requestsEmail = options.requestsEmail;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            this.requestsEmail = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, requestsEmail);
        }
    }
}
