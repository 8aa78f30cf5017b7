/*
 * Holds the signed-in user's profile and game state as mutable strings plus one paid flag. Three
 * update overloads fill it in stages: account fields, account fields with the creation time, and
 * game fields. reset clears every field back to its initial state. toString builds JSON text that
 * omits null or empty string fields but always includes isPaidUser.
 */
package com.obterex.sdk.internal;

import android.text.TextUtils;

import com.obterex.sdk.proguardkeep.Proguard;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Proguard {
    private String uid;
    private String uidCreateTs;
    private String gameServerId;
    private String gameUserId;
    private String gameUserName;
    private String level;
    private String vipLevel;
    private boolean isPaidUser;
    private String accountType;
    private String socialId;
    private String email;

    /**
     * Leaves every field null and isPaidUser false, the same state that reset produces.
     */
    public UserInfo() {

    }

    /**
     * Constructs a user info
     *
     * @param uid user fp id
     */
    public UserInfo(String uid) {
        this.uid = uid;
    }

    public String getAccountType() {
        return this.accountType;
    }

    public String getEmail() {
        return this.email;
    }

    public String getGameServerId() {
        return gameServerId;
    }

    public String getGameUserId() {
        return gameUserId;
    }

    public String getGameUserName() {
        return gameUserName;
    }

    public String getLevel() {
        return level;
    }

    public String getSocialId() {
        return this.socialId;
    }

    public String getUid() {
        return uid;
    }

    public String getUidCreateTs() {
        return uidCreateTs;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    /**
     * Check is paid user
     *
     * @return true (is paid user) false (not paid user)
     */
    public boolean isPaidUser() {
        return isPaidUser;
    }

    /**
     * Reset user info
     */
    public void reset() {
        uid = null;
        uidCreateTs = null;
        gameServerId = null;
        gameUserId = null;
        gameUserName = null;
        level = null;
        vipLevel = null;
        // The primitive flag goes back to false, matching a newly built object.
        isPaidUser = false;
        accountType = null;
        socialId = null;
        email = null;
    }

    /**
     * uid is the only field with its own setter; the others change through update or reset.
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Convert to string
     */
    @Override
    public String toString() {
        JSONObject obj = new JSONObject();
        try {
            // TextUtils.isEmpty treats null and zero-length values alike, so either one leaves the
            // key out.
            if (!TextUtils.isEmpty(uid)) {
                obj.put("uid", uid);
            }
			/* game user info */
            if (!TextUtils.isEmpty(gameServerId)) {
                obj.put("gameServerId", gameServerId);
            }
            if (!TextUtils.isEmpty(gameUserId)) {
                obj.put("gameUserId", gameUserId);
            }
            if (!TextUtils.isEmpty(gameUserName)) {
                obj.put("gameUserName", gameUserName);
            }

            if (!TextUtils.isEmpty(level)) {
                obj.put("level", level);
            }
            if (!TextUtils.isEmpty(vipLevel)) {
                obj.put("vipLevel", vipLevel);
            }
            // isPaidUser is always written, so a fresh or reset object serializes as
            // {"isPaidUser":false}; uidCreateTs is never written.
            obj.put("isPaidUser", isPaidUser);

            if (!TextUtils.isEmpty(accountType)) {
                obj.put("accountType", accountType);
            }
            if (!TextUtils.isEmpty(socialId)) {
                obj.put("socialId", socialId);
            }
            if (!TextUtils.isEmpty(email)) {
                obj.put("email", email);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Leaves uidCreateTs unchanged (null after a reset); use the four-argument form to set it.
     */
    public void update(String accountType, String socialId, String email) {
        // Each argument overwrites its field, so passing null clears the earlier value.
        this.accountType = accountType;
        this.socialId = socialId;
        this.email = email;
    }

    public void update(String accountType, String socialId, String email, String uidCreateTs) {
        this.accountType = accountType;
        this.socialId = socialId;
        this.email = email;
        // uidCreateTs is readable only through its getter, because toString leaves it out.
        this.uidCreateTs = uidCreateTs;
    }

    /**
     * Replaces all game fields together, so a null argument clears that field instead of keeping
     * the old value.
     */
    public void update(String gameServerId, String gameUserId, String gameUserName, String level, String vipLevel, boolean isPaidUser) {
        this.gameServerId = gameServerId;
        this.gameUserId = gameUserId;
        this.gameUserName = gameUserName;
        this.level = level;
        this.vipLevel = vipLevel;
        this.isPaidUser = isPaidUser;
    }

}
