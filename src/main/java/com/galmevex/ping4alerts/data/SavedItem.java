/*
 * Plain ORMLite entity for saved_item that records a saved entry's title, subtitle, save time and
 * file reference. Column names come from the public constants, so queries can refer to them
 * without repeating string literals.
 */
package com.galmevex.ping4alerts.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = "saved_item")
public class SavedItem implements Serializable {

    public final static String ID_COLUMN = "_id";
    public final static int DATABASE_VERSION = 1;
    /**
     * These capitalized column names differ from the field names, so raw SQL and column-based
     * queries must use the constant values.
     */
    public final static String TITLE_COLUMN = "Title";
    public final static String SUBTITLE_COLUMN = "SubTitle";
    public final static String TIMESAVED_COLUMN = "TimeSaved";
    public final static String FILE_COLUMN = "File";
    private static final long serialVersionUID = 1L;
    private final Logger log = LoggerFactory.getLogger(SavedItem.class);
    /**
     * Generated on insert; set_id lets a caller point the object at an existing row before an
     * update.
     */
    @DatabaseField(columnName = ID_COLUMN, generatedId = true)
    private int _id;
    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;
    @DatabaseField(columnName = SUBTITLE_COLUMN)
    private String subTitle;
    @DatabaseField(columnName = TIMESAVED_COLUMN)
    private long timeSaved;
    @DatabaseField(columnName = FILE_COLUMN)
    private String file;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public long getTimeSaved() {
        return timeSaved;
    }

    public void setTimeSaved(long timeSaved) {
        this.timeSaved = timeSaved;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }


}
