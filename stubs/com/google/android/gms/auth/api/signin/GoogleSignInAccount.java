/*
 * Stand-in for Google Play services (com.google.android.gms) in this project.
 * A signed-in Google account. Whatever stands in for the account picker (here, a test) builds one
 * with the public constructor and returns it to the game's activity as the result Intent made by
 * toResultIntent(); GoogleSignIn.getSignedInAccountFromIntent reads it back.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class GoogleSignInAccount {

    // The result Intent carries the account as a Bundle under this extra
    static final String EXTRA_ACCOUNT = "googleSignInAccount";

    private final String id;
    private final String displayName;
    private final String email;
    private final Uri photoUrl;
    private final String idToken;

    public GoogleSignInAccount(String id, String displayName, String email, Uri photoUrl, String idToken) {
        if (id == null) {
            throw new IllegalArgumentException("An account needs an id");
        }
        this.id = id;
        this.displayName = displayName;
        this.email = email;
        this.photoUrl = photoUrl;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public String getIdToken() {
        return idToken;
    }

    /**
     * The picker's side: the result Intent that hands this account back to the activity that
     * started GoogleSignInClient.getSignInIntent() for result.
     */
    public Intent toResultIntent() {
        Bundle account = new Bundle();
        account.putString("id", id);
        account.putString("displayName", displayName);
        account.putString("email", email);
        account.putString("photoUrl", photoUrl == null ? null : photoUrl.toString());
        account.putString("idToken", idToken);
        return new Intent().putExtra(EXTRA_ACCOUNT, account);
    }

    // The account a result Intent carries, or null when there is none
    static GoogleSignInAccount fromIntent(Intent data) {
        Bundle account = data == null ? null : data.getBundleExtra(EXTRA_ACCOUNT);
        if (account == null || account.getString("id") == null) {
            return null;
        }
        String photoUrl = account.getString("photoUrl");
        return new GoogleSignInAccount(account.getString("id"), account.getString("displayName"),
                account.getString("email"), photoUrl == null ? null : Uri.parse(photoUrl),
                account.getString("idToken"));
    }
}
