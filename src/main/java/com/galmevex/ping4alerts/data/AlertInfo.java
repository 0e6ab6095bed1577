/*
 * Holds one alert both as an ORMLite row in alert_info and as a Gson object, with @Expose marking
 * the fields shared with JSON; favorite, timeReceived, deleted, visited and geometryCollection
 * carry no @Expose and hold local state only. Start and end times are stored raw and scaled by
 * 1000 when read, and that scaled value feeds the date strings, toString and isExpired. The
 * remaining helpers classify the alert from its agency name, classification, title keywords and
 * alert_type. getExisting uses the shared database helper to find stored rows with the same
 * alert_id.
 */
package com.galmevex.ping4alerts.data;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;
import com.galmevex.ping4alerts.MainActivity;
import com.galmevex.ping4alerts.utils.DatabaseHelper;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = "alert_info")
public class AlertInfo implements Serializable {
    /**
     * Pattern used by getStartDate and getEndDate: hh is the 12-hour clock and the trailing a adds
     * the AM/PM marker. It is an instance field, not a constant.
     */
    public String DATE_FORMAT = "MM/dd/yyyy hh:mma";

    public final static String TIME_RECEIVED_COLUMN = "timeReceived";

    public final static String ID_COLUMN = "_id";

    public final static String SEVERITY_COLUMN = "severity";

    /**
     * Used only by getExisting, to report a failed query.
     */
    private final Logger log = LoggerFactory.getLogger(AlertInfo.class);

    private static final long serialVersionUID = 1L;

    /**
     * Local primary key that the database assigns on insert; it is separate from the server-side
     * id kept in the alert_id column.
     */
    @DatabaseField(generatedId = true, index = true)
    @Expose
    int _id;

    /**
     * Server-side alert id kept in column alert_id, which getExisting matches on. No unique
     * constraint is declared, so several local rows can share one value.
     */
    @DatabaseField(columnName = "alert_id")
    @Expose
    String id;

    @DatabaseField
    @Expose
    String more_info_url;

    /**
     * foreignAutoCreate makes ORMLite insert an agency without an id when this alert is created,
     * and foreignAutoRefresh reloads the agency's fields whenever this alert is read.
     */
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    @Expose
    AgencyInfo agency;

    @DatabaseField
    @Expose
    String icon_url;

    @DatabaseField
    @Expose
    String image_url;

    @DatabaseField
    @Expose
    boolean override_mute;

    @DatabaseField
    @Expose
    String sound;

    /**
     * Inserting with a null title or body fails because of canBeNull = false. getWeatherType also
     * assumes the title is non-null.
     */
    @DatabaseField(canBeNull = false)
    @Expose
    String title;

    @DatabaseField(canBeNull = false)
    @Expose
    String body;


    @DatabaseField(index = true)
    @Expose
    String severity;


    /**
     * Stored as received; getEnd_at multiplies it by 1000 before any date use.
     */
    @DatabaseField
    @Expose
    long end_at;

    @DatabaseField
    @Expose
    long start_at;

    @ForeignCollectionField(eager = true, foreignFieldName = "alertInfo")
    ForeignCollection<GeometryInfo> geometryCollection;

    /**
     * Not a database column; it holds only the shapes that came with the serialized alert.
     */
    @Expose
    ArrayList<GeometryInfo> geometries;

    @DatabaseField(index = true)
    @Expose
    boolean enabled;

    @DatabaseField
    @Expose
    String call_in_number;

    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    @Expose
    AnonymousTipInfo anonymous_tips;

    @DatabaseField
    boolean favorite;

    @DatabaseField
    long timeReceived;

    @DatabaseField
    boolean deleted;


    @DatabaseField
    boolean visited;

    @DatabaseField
    @Expose
    String classification;

    @DatabaseField
    @Expose
    String alert_type;


    /**
     * ORMLite needs this no-argument constructor to build rows; favorite would already be false by
     * default.
     */
    public AlertInfo() {
        favorite = false;
    }

    /**
     * The agency goes through the AgencyInfo copy constructor, while the geometries list and
     * anonymous_tips object are the same references as in src. enabled, timeReceived, deleted and
     * geometryCollection are not copied and keep their defaults.
     */
    public AlertInfo(AlertInfo src) {
        set_id(src.get_id());
        setAgency(new AgencyInfo(src.getAgency()));
        setGeometries(src.getGeometries());
        setAlert_type(src.getAlert_type());
        setAnonymous_tips(src.getAnonymous_tips());
        setBody(src.getBody());
        setTitle(src.getTitle());
        setCall_in_number(src.getCall_in_number());
        setClassification(src.getClassification());
        setEnd_at(src.getEnd_at());
        setStart_at(src.getStart_at());
        setId(src.getId());
        setIcon_url(src.getIcon_url());
        setImage_url(src.getImage_url());
        setMore_info_url(src.getMore_info_url());
        setFavorite(src.isFavorite());
        setOverride_mute(src.isOverride_mute());
        setSeverity(src.getSeverity());
        setSound(src.getSound());
        setVisited(src.isVisited());
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMore_info_url() {
        return more_info_url;
    }

    public void setMore_info_url(String more_info_url) {
        this.more_info_url = more_info_url;
    }

    public AgencyInfo getAgency() {
        return agency;
    }

    public void setAgency(AgencyInfo agency) {
        this.agency = agency;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public boolean isOverride_mute() {
        return override_mute;
    }

    public void setOverride_mute(boolean override_mute) {
        this.override_mute = override_mute;
    }

    public String getCall_in_number() {
        return call_in_number;
    }

    public void setCall_in_number(String call_in_number) {
        this.call_in_number = call_in_number;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    /**
     * Returns the stored value times 1000, e.g. 1500000000 becomes 1500000000000, while setEnd_at
     * stores its argument without scaling.
     */
    public long getEnd_at() {
        return end_at * 1000;
    }

    /**
     * Formats getEnd_at with a new SimpleDateFormat on every call, using the default time zone and
     * locale.
     */
    public String getEndDate() {
        Date date = new Date(getEnd_at());
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
        return dateFormat.format(date);
    }

    public void setEnd_at(long end_at) {
        this.end_at = end_at;
    }

    /**
     * Scales by 1000 in the same way as getEnd_at; getStartDate and toString depend on it.
     */
    public long getStart_at() {
        return start_at * 1000;
    }

    public String getStartDate() {
        Date date = new Date(getStart_at());
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
        return dateFormat.format(date);
    }

    public void setStart_at(long start_at) {
        this.start_at = start_at;
    }

    public ForeignCollection<GeometryInfo> getGeometryCollection() {
        return geometryCollection;
    }

    public void setGeometryCollection(
            ForeignCollection<GeometryInfo> geometryCollection) {
        this.geometryCollection = geometryCollection;
    }

    public ArrayList<GeometryInfo> getGeometries() {
        return geometries;
    }

    public void setGeometries(ArrayList<GeometryInfo> geometries) {
        this.geometries = geometries;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public AnonymousTipInfo getAnonymous_tips() {
        return anonymous_tips;
    }

    public void setAnonymous_tips(AnonymousTipInfo anonymous_tips) {
        this.anonymous_tips = anonymous_tips;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public long getTimeReceived() {
        return timeReceived;
    }

    public void setTimeReceived(long timeReceived) {
        this.timeReceived = timeReceived;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isVisited() {
        return visited;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }

    public String getClassification() {
        return classification;
    }

    public void setClassification(String classification) {
        this.classification = classification;
    }

    public String getAlert_type() {
        return alert_type;
    }

    public void setAlert_type(String alert_type) {
        this.alert_type = alert_type;
    }

    /**
     * Reads the agency's name and address directly, so it throws NullPointerException when agency
     * is null.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("id      : %s\n", getId()));
        sb.append(String.format("enabled : %s\n", isEnabled()));
        sb.append(String.format("override: %s\n", isOverride_mute()));
        sb.append(String.format("severity: %s\n", getSeverity()));
        sb.append(String.format("agency  : %s\n", getAgency().getName()));
        sb.append(String.format("address : %s\n", getAgency().getAddress()));
        sb.append(String.format("icon_url: %s\n", getIcon_url()));
        sb.append(String.format("moreinfo: %s\n", getMore_info_url()));
        sb.append(String.format("title   : %s\n", getTitle()));
        sb.append(String.format("body    : %s\n", getBody()));
        sb.append(String.format("classification    : %s\n", getClassification()));
        sb.append(String.format("alert_type        : %s\n", getAlert_type()));
        sb.append(String.format("start_at: %s\n", getStartDate()));
        sb.append(String.format("end_at  : %s\n", getEndDate()));
        return sb.toString();
    }

    /**
     * Compares the scaled end time with the current time. If end_at was never set (0), the result
     * is the epoch, which is before now, so the alert reports as expired.
     */
    public boolean isExpired() {
        long expiredTime = getEnd_at();
        Date expiredDate = new Date(expiredTime);
        Date rightNow = new Date();
        return expiredDate.before(rightNow);
    }

    /**
     * Builds a one-entry column map and asks the alert DAO for every row whose alert_id equals
     * this id. It returns an empty list when nothing matches and null when the query throws
     * SQLException, after logging the agency and title.
     */
    public List<AlertInfo> getExisting() {
        List<AlertInfo> update = null;

        DatabaseHelper helper = MainActivity.getHelper();
        Map<String, Object> fields = new HashMap<String, Object>();
        // SelectArg sends the id as a bound argument rather than as text in the SQL.
        SelectArg args = new SelectArg("alert_id", getId());

        fields.put("alert_id", args);
        try {
            update = helper.getAlertInfoDao().queryForFieldValuesArgs(fields);
        } catch (SQLException e) {
            log.error("Error getting details for " + getAgency() + " title:" + getTitle());
        }

        return update;
    }


    /**
     * True only for a non-null sound name other than "default" or "silent", compared
     * case-insensitively; e.g. "Sonar" gives true and "SILENT" gives false.
     */
    public boolean hasCustomSound() {
        return getSound() != null
                && !"default".equalsIgnoreCase(getSound())
                && !"silent".equalsIgnoreCase(getSound());
    }


    /**
     * Calling equalsIgnoreCase on the literals tolerates a null agency name, but getAgency()
     * itself must be non-null. Classification matches "weather" in any case.
     */
    public boolean isWeatherAlert() {
        return ("noaa".equalsIgnoreCase(getAgency().getName())
                || "NOAA-Nat'l Weather Service".equalsIgnoreCase(getAgency().getName())
                || (getClassification() != null && getClassification().equalsIgnoreCase("weather")));
    }

    public enum WeatherType {
        WEATHER_WARNING, WEATHER_WATCH, WEATHER_ADVISORY, WEATHER_STATEMENT
    }

    /**
     * Checks the lower-cased title for keywords in the order warning, watch, advisory, special,
     * and the first hit wins; e.g. "Flood Watch upgraded to Warning" gives WEATHER_WARNING. A
     * title with none of the keywords also falls back to WEATHER_WARNING.
     */
    public WeatherType getWeatherType() {
        WeatherType type = WeatherType.WEATHER_WARNING;
        if (getTitle().toLowerCase().contains("warning")) {
            type = WeatherType.WEATHER_WARNING;
        } else if (getTitle().toLowerCase().contains("watch")) {
            type = WeatherType.WEATHER_WATCH;
        } else if (getTitle().toLowerCase().contains("advisory")) {
            type = WeatherType.WEATHER_ADVISORY;
        } else if (getTitle().toLowerCase().contains("special")) {
            type = WeatherType.WEATHER_STATEMENT;

        }
        return type;
    }

    /**
     * Calls equalsIgnoreCase on alert_type itself, so a null alert_type throws
     * NullPointerException; isInfoAlert has the same precondition.
     */
    public boolean isBeachAlert() {
        return getAlert_type().equalsIgnoreCase("beach");
    }

    public boolean isInfoAlert() {
        return getAlert_type().equalsIgnoreCase("info");
    }


}
