/*
 * Stores one shape of an alert in geometry_info: a type and its shape_data, both marked @Expose.
 * The alertInfo column is the foreign field that AlertInfo's geometryCollection names, so rows
 * linked here appear in that eager collection.
 */
package com.galmevex.ping4alerts.data;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = "geometry_info")
public class GeometryInfo implements Serializable {
    public final static String ID_COLUMN = "_id";
    private static final long serialVersionUID = 1L;
    private final Logger log = LoggerFactory.getLogger(GeometryInfo.class);
    @DatabaseField(columnName = ID_COLUMN, generatedId = true)
    private int _id;
    @Expose
    @DatabaseField
    String  type;
    @Expose
    @DatabaseField
    String  shape_data;
    /**
     * Must point at a saved alert before insert, or the row will not appear in that alert's
     * geometryCollection.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private AlertInfo alertInfo;

    /**
     * No-argument constructor used by ORMLite to build rows.
     */
    public GeometryInfo() {
    }

    public GeometryInfo(String type, String shape_data, AlertInfo alertInfo) {
        this.type = type;
        this.shape_data = shape_data;
        this.alertInfo = alertInfo;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getShape_data() {
        return shape_data;
    }

    public void setShape_data(String shape_data) {
        this.shape_data = shape_data;
    }

    public AlertInfo getAlertInfo() {
        return alertInfo;
    }

    public void setAlertInfo(AlertInfo alertInfo) {
        this.alertInfo = alertInfo;
    }
}
