/*
 * Stores the SDK's data in a single SQLite database, opened through OrmLite, with one table of BI
 * events and one of purchase through-cargo. getInstance creates the helper lazily from the stored
 * activity's application context and fetches both DAOs in the constructor, so ContextUtils must
 * already hold an activity. Every public method is synchronized on the one instance. An SQL
 * failure is logged and becomes an empty list, false or no change, and is never thrown to the
 * caller. onCreate creates both tables if they do not exist.
 */
package com.obterex.sdk.db;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.db.bean.BiBean;
import com.obterex.sdk.db.bean.PayThroughCargo;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.SystemUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The SDK's database: BI events kept while offline, and the through-cargo of Google Play purchases
 * until they are finished. Every value goes into the SQL as a parameter.
 */
public class ObterexDBInstance extends OrmLiteSqliteOpenHelper {
    private static final String LOG_TAG = "ObterexDBInstance";
    private static final String DB_NAME = "obterex_sdk.db";
    private static final int DB_VERSION = 1;
    private static ObterexDBInstance instance;
    private Dao<BiBean, Integer> biDao;
    private Dao<PayThroughCargo, Integer> cargoDao;

    /**
     * Uses the application context, so the open database does not hold a reference to the activity
     * that was current when it was created.
     */
    private ObterexDBInstance() throws SQLException {
        super(ContextUtils.getCurrentActivity().getApplicationContext(), DB_NAME, null, DB_VERSION);
        biDao = getDao(BiBean.class);
        cargoDao = getDao(PayThroughCargo.class);
    }

    public static synchronized ObterexDBInstance getInstance() {
        if (instance == null) {
            try {
                instance = new ObterexDBInstance();
            } catch (SQLException e) {
                // Wraps the checked SQLException that getDao can throw. instance stays null, so
                // the next call tries again.
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // createTableIfNotExists leaves existing tables and their rows untouched. A failure
            // here is only logged.
            TableUtils.createTableIfNotExists(connectionSource, BiBean.class);
            TableUtils.createTableIfNotExists(connectionSource, PayThroughCargo.class);
        } catch (SQLException e) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "create tables failed: " + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    public synchronized void addBiBean(BiBean biBean) {
        try {
            biDao.create(biBean);
        } catch (SQLException e) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "add bi bean failed: " + e.getMessage());
        }
    }

    /**
     * Deletes the rows of the tag that are older than timeout ms; true when any row was deleted.
     */
    public synchronized boolean removeTimeOutBeans(long timeout, EventTag tag) {
        try {
            DeleteBuilder<BiBean, Integer> builder = biDao.deleteBuilder();
            // Deletes rows whose tag equals the dotted name and whose time_stamp is less than the
            // app's live time minus the timeout. For example, with a live time of 90000 and a
            // timeout of 60000, rows stamped below 30000 go.
            builder.where().eq("tag", new SelectArg(tag.getDottedName()))
                    .and().lt("time_stamp", new SelectArg(SystemUtil.getAppLiveTime() - timeout));
            // delete returns the number of rows removed, so true means at least one row was
            // removed.
            return builder.delete() > 0;
        } catch (SQLException e) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "remove time-out beans failed: " + e.getMessage());
            return false;
        }
    }

    public synchronized List<BiBean> getAllBiBeansByTag(EventTag tag) {
        try {
            // Oldest id first.
            return biDao.queryBuilder().orderBy("id", true).where().eq("tag", new SelectArg(tag.getDottedName())).query();
        } catch (SQLException e) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "query bi beans failed: " + e.getMessage());
            // On failure the list is empty, so callers cannot tell a failure from having no rows.
            return new ArrayList<>();
        }
    }

    public synchronized void deleteBiBeanByAllObject(Collection<BiBean> biBeans) {
        try {
            biDao.delete(biBeans);
        } catch (SQLException e) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "delete bi beans failed: " + e.getMessage());
        }
    }

    /**
     * Creates the row, or updates it when it has been stored before.
     */
    public synchronized void addPayThroughCargo(PayThroughCargo payThroughCargo) {
        try {
            // Whether to create or update is decided by the row's id.
            cargoDao.createOrUpdate(payThroughCargo);
        } catch (SQLException e) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "save through cargo failed: " + e.getMessage());
        }
    }

    public synchronized List<PayThroughCargo> getThroughCargoByPurchaseToken(String purchaseToken) {
        return queryCargo("purchase_token", purchaseToken);
    }

    public synchronized List<PayThroughCargo> getThroughCargoBySKU(String sku) {
        return queryCargo("sku_id", sku);
    }

    /**
     * An empty token matches the rows that never got a purchase token.
     */
    public synchronized void deletePayThroughCargoByToken(String purchaseToken) {
        try {
            DeleteBuilder<PayThroughCargo, Integer> builder = cargoDao.deleteBuilder();
            // isEmpty is true for both null and "", and this branch matches rows whose token is
            // either NULL or "".
            if (TextUtils.isEmpty(purchaseToken)) {
                builder.where().isNull("purchase_token").or().eq("purchase_token", new SelectArg(""));
            } else {
                builder.where().eq("purchase_token", new SelectArg(purchaseToken));
            }
            builder.delete();
        } catch (SQLException e) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "delete through cargo failed: " + e.getMessage());
        }
    }

    public synchronized void deletePayThroughCargoByObject(PayThroughCargo payThroughCargo) {
        try {
            cargoDao.delete(payThroughCargo);
        } catch (SQLException e) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "delete through cargo failed: " + e.getMessage());
        }
    }

    /**
     * column comes only from the callers in this class. The value is bound as a SelectArg, and the
     * rows come back in ascending id order.
     */
    private List<PayThroughCargo> queryCargo(String column, String value) {
        try {
            return cargoDao.queryBuilder().orderBy("id", true).where().eq(column, new SelectArg(value)).query();
        } catch (SQLException e) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "query through cargo failed: " + e.getMessage());
            return new ArrayList<>();
        }
    }
}
