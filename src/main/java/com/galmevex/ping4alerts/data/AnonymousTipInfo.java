/*
 * ORMLite entity for anonymous_tip_info that records whether anonymous tips are allowed and a
 * contact email, the two fields marked @Expose. _id and the alertInfo back-reference are local
 * database links only.
 */
package com.galmevex.ping4alerts.data;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = "anonymous_tip_info")
public class AnonymousTipInfo implements Serializable {

    public final static String ID_COLUMN = "_id";
    private static final long serialVersionUID = 1L;
    private final Logger log = LoggerFactory.getLogger(AnonymousTipInfo.class);
    /**
     * Assigned by the database on insert.
     */
    @DatabaseField(columnName = ID_COLUMN, generatedId = true)
    private int _id;
    @DatabaseField
    @Expose
    boolean allow;
    @DatabaseField
    @Expose
    String  email;

    /**
     * Back-reference to the owning alert; foreignAutoRefresh loads that alert's fields when this
     * row is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private AlertInfo alertInfo;

    public boolean isAllow() {
        return allow;
    }

    public void setAllow(boolean allow) {
        this.allow = allow;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public AlertInfo getAlertInfo() {
        return alertInfo;
    }

    public void setAlertInfo(AlertInfo alertInfo) {
        this.alertInfo = alertInfo;
    }


}
