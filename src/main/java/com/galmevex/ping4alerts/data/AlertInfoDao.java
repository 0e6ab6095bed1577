package com.galmevex.ping4alerts.data;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DAO for alert_info that keeps an alert's geometry_info rows in step with the alert row.
 */
public class AlertInfoDao extends BaseDaoImpl<AlertInfo, Integer> {
    private static final Logger log = LoggerFactory.getLogger(AlertInfoDao.class);

    private final Dao<GeometryInfo, Integer> geometryInfoDao;

    public AlertInfoDao(ConnectionSource connectionSource, Dao<GeometryInfo, Integer> geometryInfoDao) throws SQLException {
        super(connectionSource, AlertInfo.class);
        this.geometryInfoDao = geometryInfoDao;
    }

    /**
     * An alert parsed from the server has no row id yet. If a row with the same alert_id is
     * stored, the alert takes over that row: its id, its agency and tip rows, and the local
     * received time and deleted, visited and favorite flags. The stored geometries are removed,
     * since the caller saves the alert's geometries again after this.
     */
    @Override
    public CreateOrUpdateStatus createOrUpdate(AlertInfo alert) throws SQLException {
        if (alert.get_id() == 0 && alert.getId() != null) {
            List<AlertInfo> stored = queryForEq("alert_id", new SelectArg(alert.getId()));
            if (!stored.isEmpty()) {
                AlertInfo existing = stored.get(0);
                alert.set_id(existing.get_id());
                alert.setAgency(existing.getAgency());
                alert.setAnonymous_tips(existing.getAnonymous_tips());
                alert.setTimeReceived(existing.getTimeReceived());
                alert.setDeleted(existing.isDeleted());
                alert.setVisited(existing.isVisited());
                alert.setFavorite(existing.isFavorite());
                int removed = deleteGeometries(existing);
                log.debug("Alert " + alert.getId() + " replaces row " + existing.get_id() + " and its " + removed + " geometries");
            }
        }
        return super.createOrUpdate(alert);
    }

    /**
     * Deletes the alert's geometries together with the alert.
     */
    @Override
    public int delete(AlertInfo alert) throws SQLException {
        deleteGeometries(alert);
        return super.delete(alert);
    }

    private int deleteGeometries(AlertInfo alert) throws SQLException {
        DeleteBuilder<GeometryInfo, Integer> deleteBuilder = geometryInfoDao.deleteBuilder();
        deleteBuilder.where().eq("alertInfo_id", new SelectArg(alert.get_id()));
        return deleteBuilder.delete();
    }
}
