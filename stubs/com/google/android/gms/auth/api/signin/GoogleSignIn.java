/*
 * Stand-in for Google Play services (com.google.android.gms) in this project.
 * Hands out sign-in clients and remembers the signed-in account of this install in the
 * SharedPreferences file "gms_signin_standin". The account comes from the picker's result Intent
 * (see GoogleSignInAccount.toResultIntent). getSignedInAccountFromIntent has no Context, so it
 * stores into the application context of the latest getClient call.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    private static final String PREFS_NAME = "gms_signin_standin";
    private static final int SIGN_IN_CANCELLED = 12501;

    private static volatile Context clientContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        Context appContext = activity.getApplicationContext();
        clientContext = appContext != null ? appContext : activity;
        return new GoogleSignInClient(clientContext, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return remembered(context);
    }

    /**
     * A successful task with the account the picker returned, which is then remembered as signed
     * in; a failed task with status 12501 (sign-in cancelled) when data carries no account.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = GoogleSignInAccount.fromIntent(data);
        if (account == null) {
            return CompletedTask.forFailure(new ApiException(SIGN_IN_CANCELLED, "Sign in cancelled"));
        }
        Context context = clientContext;
        if (context == null) {
            throw new IllegalStateException("GoogleSignIn.getClient must be called before a sign-in result is read");
        }
        remember(context, account);
        return CompletedTask.forResult(account);
    }

    static GoogleSignInAccount remembered(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString("id", null);
        if (id == null) {
            return null;
        }
        String photoUrl = prefs.getString("photoUrl", null);
        return new GoogleSignInAccount(id, prefs.getString("displayName", null),
                prefs.getString("email", null), photoUrl == null ? null : Uri.parse(photoUrl),
                prefs.getString("idToken", null));
    }

    static void remember(Context context, GoogleSignInAccount account) {
        Uri photoUrl = account.getPhotoUrl();
        prefs(context).edit()
                .clear()
                .putString("id", account.getId())
                .putString("displayName", account.getDisplayName())
                .putString("email", account.getEmail())
                .putString("photoUrl", photoUrl == null ? null : photoUrl.toString())
                .putString("idToken", account.getIdToken())
                .apply();
    }

    static void forget(Context context) {
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
