package com.obterex.sdk.social;

import com.obterex.sdk.proguardkeep.Proguard;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user of a social platform, as its sign-in gives it.
 */
public class SocialUser implements Proguard {
    private String uid;
    private String pic;
    private String name;
    private String gender;
    private String email;
    private String accessToken;

    public SocialUser(String uid, String pic, String name, String gender, String email, String accessToken) {
        this.uid = uid;
        this.pic = pic;
        this.name = name;
        this.gender = gender;
        this.email = email;
        this.accessToken = accessToken;
    }

    /**
     * The user as JSON; fields that are null are left out.
     */
    public String toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("uid", uid);
            obj.put("pic", pic);
            obj.put("name", name);
            obj.put("gender", gender);
            obj.put("email", email);
            obj.put("access_token", accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }
}
