/*
 * Drives Google sign-in for the SDK through one shared helper. initialize must run first: it reads
 * the client id from the config, builds a sign-in client that asks for an ID token and email, and
 * caches any account already signed in. login stores the callback and opens the account picker.
 * The host activity must forward its result to onActivityResult, which hands the outcome to
 * handleSignInResult to build a SocialUser or report an error. logout signs out of the client and
 * drops the cached account and user.
 */
package com.obterex.sdk.social.google;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.social.BaseSocialHelper;
import com.obterex.sdk.social.SocialUser;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

public class ObterexGoogleHelper extends BaseSocialHelper {

    private static final String LOG_TAG = ObterexGoogleHelper.class.getSimpleName();

    /**
     * Eagerly created singleton, so every caller of getInstance shares the fields below.
     */
    private static final ObterexGoogleHelper instance = new ObterexGoogleHelper();

    public static ObterexGoogleHelper getInstance() {
        return instance;
    }

    /**
     * Tags the picker launched by login, so onActivityResult ignores results of other activities.
     */
    private static final int RC_GET_TOKEN = 9002;
    private GoogleSignInAccount mAccount;
    private GoogleSignInClient mGoogleSignInClient;
    private SocialUser user;
    private String clientId;
    /**
     * Holds only the latest login's callback; a second login before the first finishes replaces
     * it.
     */
    private ObterexCallback loginCallback;

    @Override
    public void initialize(JSONObject helperConfig) throws Exception {
        // Repeat calls return early and keep the first config and client, so a later config has no
        // effect.
        if (isHelperInitialized()) {
            return;
        }

        // getString throws when client_id is absent, leaving the helper uninitialized.
        clientId = helperConfig.getString("client_id");
        // Only logs on a bad suffix; setup carries on with the id as given.
        validateServerClientID(clientId);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(clientId)
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(ContextUtils.getCurrentActivity(), gso);
        // Null when no account is cached, which keeps isUserLoggedIn false until a login
        // completes.
        mAccount = GoogleSignIn.getLastSignedInAccount(ContextUtils.getCurrentActivity());
        this.helperConfig = helperConfig;
        this.helperInitialized = true;
    }

    @Override
    public void login(ObterexCallback loginCallback) {
        this.loginCallback = loginCallback;
        // Depends on initialize, the only place mGoogleSignInClient is assigned.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        ContextUtils.getCurrentActivity().startActivityForResult(signInIntent, RC_GET_TOKEN);
    }

    @Override
    public void logout() {
        // platform logout
        if (mGoogleSignInClient != null) {
            mGoogleSignInClient.signOut();
            mAccount = null;
            user = null;
        } else {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "Google SignIn logout fail");
        }
    }

    @Override
    public boolean isUserLoggedIn() {
        // Reads only the cached account and makes no call to Google.
        return mAccount != null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_GET_TOKEN) {
            // A cancelled or failed picker is the login's result; after a successful one, the
            // account is fetched again by a silent sign-in, whose outcome decides the login.
            Task<GoogleSignInAccount> picked = GoogleSignIn.getSignedInAccountFromIntent(data);
            if (!picked.isSuccessful()) {
                handleSignInResult(picked);
                return;
            }
            mGoogleSignInClient.silentSignIn().addOnCompleteListener(ContextUtils.getCurrentActivity(),
                    new OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                            handleSignInResult(task);
                        }
                    });
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows the task's ApiException for a failed or cancelled sign-in, which
            // sends control to the catch block.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            mAccount = account;
            String id = account.getId();
            String name = account.getDisplayName();
            String email = account.getEmail();
            Uri avatar = account.getPhotoUrl();
            String idToken = account.getIdToken();
            // A missing photo gives a null avatar string rather than the text "null".
            user = new SocialUser(id, avatar == null ? null : avatar.toString(), name, null, email, idToken);
            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Google Plus Login Success");
            loginCallback.onSuccess(user.toJson());
        } catch (ApiException e) {
            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG,
                    String.format("google signInResult:failed code=%d ,signInResult:failed msg=%s",
                            e.getStatusCode(), e.getMessage()));
            // The shared error constant carries the status code as its extra for this callback
            // alone.
            ObterexError error = ObterexError.GoogleConnectionFailed;
            error.setExtra(String.valueOf(e.getStatusCode()));
            loginCallback.onError(error);
            // Clearing after the callback keeps the code from showing on later uses of the
            // constant, so a callback that reads the extra later sees null.
            error.setExtra(null);
        }
    }

    private void validateServerClientID(String serverClientId) {
        String suffix = ".apps.googleusercontent.com";

        // Trimming applies to this check only. For example, "x.apps.googleusercontent.com " passes
        // here even though initialize keeps the trailing space.
        if (!serverClientId.trim().endsWith(suffix)) {
            String message = "Invalid server client ID in strings.xml, must end with " + suffix;
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, message);
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public String getPlatformName() {
        // Fixed key for this helper, independent of the config.
        return "google";
    }
}
