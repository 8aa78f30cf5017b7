/*
 * Stand-in for Google Play services (com.google.android.gms) in this project.
 * Makes the sign-in Intent (no account picker ships here: whoever answers the Intent, here a test,
 * returns the account), and answers silent sign-in and sign-out from the account that GoogleSignIn
 * remembers for this install.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final int SIGN_IN_REQUIRED = 4;

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    /**
     * The Intent for the account picker. Its extras tell the picker what was asked for:
     * "serverClientId" (null when no ID token is wanted) and "requestEmail".
     */
    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putExtra("serverClientId", options.serverClientId);
        intent.putExtra("requestEmail", options.requestsEmail);
        return intent;
    }

    public Task<Void> signOut() {
        GoogleSignIn.forget(context);
        return CompletedTask.forResult(null);
    }

    /**
     * The remembered account, with the e-mail and ID token left out unless the options asked for
     * them; fails with status 4 (sign-in required) when no account is remembered.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.remembered(context);
        if (account == null) {
            return CompletedTask.forFailure(new ApiException(SIGN_IN_REQUIRED, "Sign in required"));
        }
        return CompletedTask.forResult(new GoogleSignInAccount(account.getId(), account.getDisplayName(),
                options.requestsEmail ? account.getEmail() : null, account.getPhotoUrl(),
                options.serverClientId != null ? account.getIdToken() : null));
    }
}
