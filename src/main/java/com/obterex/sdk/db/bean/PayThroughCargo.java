/*
 * Maps a purchase row of an ORMLite table, keeping a sku id, a purchase token and a through_cargo
 * string under a database-generated id. toString serializes the row to JSON text.
 */
package com.obterex.sdk.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class PayThroughCargo implements Serializable {
    /**
     * Assigned by the database when the row is created, so a new object reads 0 until it is saved.
     */
    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField(columnName = "through_cargo")
    private String through_cargo;
    @DatabaseField(columnName = "sku_id")
    private String sku_id;
    @DatabaseField(columnName = "purchase_token")
    private String purchase_token;

    public String getPurchase_token() {
        return purchase_token;
    }

    public String getSku_id() {
        return sku_id;
    }

    public String getThrough_cargo() {
        return through_cargo;
    }

    public void setPurchase_token(String purchase_token) {
        this.purchase_token = purchase_token;
    }

    public void setSku_id(String sku_id) {
        this.sku_id = sku_id;
    }

    public void setThrough_cargo(String through_cargo) {
        this.through_cargo = through_cargo;
    }

    @Override
    public String toString() {
        // Null columns drop out, because JSONObject.put with a null value removes the key; a fresh
        // unsaved object gives just {"id":0}.
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
            obj.put("purchase_token", purchase_token);
            obj.put("through_cargo", through_cargo);
            obj.put("sku_id", sku_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

}
