/*
 * Maps one row of an ORMLite table holding a JSON string, a timestamp, a tag and an fpid. toString
 * renders that row back to JSON text. The database assigns the id on insert, and the setters fill
 * the other columns before the row is written.
 */
package com.obterex.sdk.db.bean;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据库bean
 */
@DatabaseTable
public class BiBean implements Serializable {
    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField(defaultValue = "0", columnName = "time_stamp")
    private long time_stamp;
    @DatabaseField(columnName = "bi_json")
    private String bi_json;
    @DatabaseField(columnName = "tag")
    private String tag;
    @DatabaseField(columnName = "fpid")
    private String fpid;

    public String getBi_json() {
        return bi_json;
    }

    public String getFpid() {
        return fpid;
    }

    public int getId() {
        return id;
    }

    public long getTime_stamp() {
        return time_stamp;
    }

    public void setBiJson(String biJson) {
        bi_json = biJson;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTimeStamp(long timeStamp) {
        time_stamp = timeStamp;
    }

    @Override
    public String toString() {
        // JSONObject.put with a null value removes the key, so a null bi_json or tag is simply
        // absent from the JSON.
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
            obj.put("time_stamp", time_stamp);
            obj.put("bi_json", bi_json);
            obj.put("tag", tag);
            // fpid is added only when it is non-null and non-empty, so a row without one has no
            // fpid key at all.
            if (!TextUtils.isEmpty(this.fpid)) {
                obj.put("fpid", this.fpid);
            }
        } catch (JSONException e) {
            // A JSONException only stops the filling, and the keys added before it are still
            // returned.
            e.printStackTrace();
        }
        return obj.toString();
    }
}
