/*
 * A saved map location, stored as a row of the "watch_location" table through ORMLite annotations
 * and exchanged as JSON through Gson, where locationId, name, category and position carry @Expose.
 * Both the marked position and the saved map centre are held as "lat,lng" strings and parsed only
 * when a coordinate is asked for. The map view state (centre, zoom level, map type) and a
 * thumbnail image are stored alongside the position. The category string selects a drawable
 * resource for display.
 */
package com.galmevex.ping4alerts.data;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.galmevex.ping4alerts.mass.R;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = "watch_location")
public class WatchLocation implements Serializable  {
    private static final long serialVersionUID = 1L;

    /**
     * Database version.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String LOCATION_ID_COLUMN = "location_id";
    public static final String ID_COLUMN = "_id";
    public static final String ACTIVE_COLUMN = "active";
    public static final String NAME_COLUMN = "name";
    public static final String CATEGORY_COLUMN = "category";
    public static final String POSITION_COLUMN = "position";
    public static final String TIMESAVED_COLUMN = "time_saved";
    public static final String THUMBNAIL_COLUMN = "thumbnail";
    public static final String MAP_CENTER_COLUMN = "map_center";
    public static final String  MAP_ZOOM_COLUMN = "map_zoom";
    public static final String MAP_TYPE_COLUMN = "map_type";

    private final Logger log = LoggerFactory.getLogger(WatchLocation.class);

    /**
     * Row key generated by the database on insert; it is separate from locationId.
     */
    @DatabaseField(columnName = ID_COLUMN, generatedId = true)
    private int _id;
    /**
     * Stored in its own column but read and written in JSON under the key "id".
     */
    @SerializedName("id")
    @Expose
    @DatabaseField(columnName = LOCATION_ID_COLUMN)
    private String locationId;
    @DatabaseField(columnName = ACTIVE_COLUMN)
    private boolean active;
    @Expose
    @DatabaseField(columnName = NAME_COLUMN)
    private String name;
    @Expose
    @DatabaseField(columnName = CATEGORY_COLUMN)
    private String category;
    @Expose
    @DatabaseField(columnName = POSITION_COLUMN)
    private String position;
    @DatabaseField(columnName = TIMESAVED_COLUMN)
    private long timeSaved;
    /**
     * Stored as a raw blob, so any image encoding chosen by the caller passes through unchanged.
     */
    @DatabaseField(columnName = THUMBNAIL_COLUMN, dataType = DataType.BYTE_ARRAY)
    private byte[] thumbnail;
    /**
     * Expected as "lat,lng", the format getMapCenterLatLng splits on.
     */
    @DatabaseField(columnName = MAP_CENTER_COLUMN)
    private String mapCenter;
    @DatabaseField(columnName = MAP_ZOOM_COLUMN)
    private float mapZoomLevel;
    @DatabaseField(columnName = MAP_TYPE_COLUMN)
    private int mapType;

    public WatchLocation() {
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String id) {
        this.locationId = id;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    /**
     * Takes the part before the first comma, parses it as a double and narrows it to float, so
     * "40.5,-73.9" gives 40.5f. A null position gives 0f, and text that is not a number throws
     * NumberFormatException.
     */
    public float getLat() {
        float latitude = 0f;
        if (this.position != null) {
            String[] latlng = this.position.split(",");
            Double lat = new Double(latlng[0]);
            latitude = lat.floatValue();
        }
        return latitude;
    }

    /**
     * Takes the part after the first comma, so "40.5,-73.9" gives -73.9f. A position without a
     * comma throws ArrayIndexOutOfBoundsException, because latlng has only one element.
     */
    public float getLng() {
        float longitude = 0f;
        if (this.position != null) {
            String[] latlng = this.position.split(",");
            Double lng = new Double(latlng[1]);
            longitude = lng.floatValue();
        }
        return longitude;
    }

    /**
     * The position string is split twice, once per getter, and its values pass through float. A
     * null position yields (0,0).
     */
    public LatLng getPositionLatLng() {
        return new LatLng(getLat(), getLng());
    }

    /**
     * Unlike getPositionLatLng, this parses straight to double, so the centre keeps full
     * precision. A null centre yields (0,0) instead of throwing.
     */
    public LatLng getMapCenterLatLng() {
        if (this.mapCenter != null) {
            String[] latlng = this.mapCenter.split(",");
            return new LatLng(Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]));
        }

        return new LatLng(0,0);
    }

    public long getTimeSaved() {
        return timeSaved;
    }

    public void setTimeSaved(long timeSaved) {
        this.timeSaved = timeSaved;
    }

    public byte[] getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getMapCenter() {
        return mapCenter;
    }

    public void setMapCenter(String mapCenter) {
        this.mapCenter = mapCenter;
    }

    public float getMapZoomLevel() {
        return mapZoomLevel;
    }

    public void setMapZoomLevel(float mapZoomLevel) {
        this.mapZoomLevel = mapZoomLevel;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    /**
     * The match ignores case, so "HOME" and "home" both give ic_home. Both "other" and any
     * unrecognised value fall back to ic_other. A null category throws NullPointerException at the
     * first equalsIgnoreCase.
     */
    public int getCategoryIcon() {
        int icon;
        if (getCategory().equalsIgnoreCase("home")) {
            icon = R.drawable.ic_home;
        } else if (getCategory().equalsIgnoreCase("work")) {
            icon = R.drawable.ic_work;
        } else if (getCategory().equalsIgnoreCase("school")) {
            icon = R.drawable.ic_school;
        } else if (getCategory().equalsIgnoreCase("other")) {
            icon = R.drawable.ic_other;
        } else {
            icon = R.drawable.ic_other;
        }

        return icon;
    }
}
