package com.galmevex.ping4alerts.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The agency that sent an alert, stored in "agency_info". AlertInfo's foreignAutoCreate inserts it
 * when an alert is saved; the JSON carries name, address and sample_agency.
 */
@DatabaseTable(tableName = "agency_info")
public class AgencyInfo implements Serializable {
    public final static String ID_COLUMN = "_id";
    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = ID_COLUMN, generatedId = true)
    private int _id;
    @DatabaseField
    @Expose
    String name;
    @DatabaseField
    @Expose
    String address;
    /**
     * True for the agency of the server's sample alerts, which show the bundled logo.
     */
    @SerializedName("sample_agency")
    @DatabaseField(columnName = "sample_agency")
    @Expose
    boolean sampleAgency;

    public AgencyInfo() {
    }

    /**
     * Keeps src's _id, so the copy refers to the same row.
     */
    public AgencyInfo(AgencyInfo src) {
        this._id = src._id;
        this.name = src.getName();
        this.address = src.getAddress();
        this.sampleAgency = src.isSampleAgency();
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public boolean isSampleAgency() {
        return sampleAgency;
    }
}
