/*
 * Keeps one row per game in a SQLite table named download. Each row holds names, URLs, local
 * paths, package name, progress percent, state and a time used for ordering. Each single-column
 * read or write compiles its SQLiteStatement on first use, caches it in a field and rebinds every
 * parameter on each call. Rows are addressed by game_id or by pck_name, and the list queries split
 * rows by state into downloading, downloaded and installed groups. Access goes through a
 * reference-counted singleton: each getInstance call must be paired with one closeDB, and the
 * database closes when the count returns to zero.
 */
package com.ixvatra.download.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.ixvatra.api.State;
import com.ixvatra.download.api.DownloadGameInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class GameDBManager {
    private static final String DB_NAME = "download.db";
    private static final int DB_VERSION = 5;

    private DBHelper mDbHelper;
    /**
     * Each statement field stays null until its method first runs, then holds the compiled SQL for
     * the life of this manager. Every method that uses one is synchronized, so one thread at a
     * time binds and executes a given statement; this matters because bound values live on the
     * shared statement object.
     */
    private SQLiteStatement mInsertDownloadGameStatement;
    private SQLiteStatement mInsertDownloadedGameStatement;

    private SQLiteStatement mUpdateGameInfoStatement;
    private SQLiteStatement mUpdatePathStateTimeStatement;
    private SQLiteStatement mUpdatePathPckNameStateStatement;
    private SQLiteStatement mUpdatePercentStateByPckNameStatement;
    private SQLiteStatement mUpdatePercentStateTimeByPckNameStatement;

    private SQLiteStatement mGetGameIDStatement;
    private SQLiteStatement mGetGameStateStatement;
    private SQLiteStatement mGetGamePathStatement;
    private SQLiteStatement mGetGamePathByIdStatement;
    private SQLiteStatement mGetIconPathStatement;
    private SQLiteStatement mGetGamePckNameStatement;
    private SQLiteStatement mGetGamePercentStatement;

    private SQLiteStatement mRemoveGameStatement;
    private SQLiteStatement mRemoveGameByIdStatement;
    private SQLiteStatement mUpdateGameStateStatement;
    private SQLiteStatement mUpdateGamePathStatement;
    private SQLiteStatement mUpdateIconPathStatement;
    private SQLiteStatement mUpdateCfgPathStatement;

    private SQLiteStatement mGetCfgPathStatement;

    private SQLiteStatement mGetDataStoreDirStatement;
    private SQLiteStatement mUpdateCfgAndDataPathStatement;

    private SQLiteStatement mUpdateGamePercentStatement;
    private SQLiteStatement mUpdateGamePckNameStatement;

    /**
     * Counts getInstance calls not yet matched by closeDB; the database is closed only when it
     * drops back to zero.
     */
    private AtomicInteger mOpenCount = new AtomicInteger(0);

    private static final String TAG = "DatabaseManager";
    /**
     * Cleared by closeDB when the count reaches zero, so the next getInstance builds a fresh
     * manager with a new helper and no compiled statements.
     */
    private static GameDBManager mInstance = null;

    /**
     * Creates the shared manager on the first call, or on the first call after closeDB released
     * it, and increments the open count on every call. For example, three getInstance calls need
     * three closeDB calls before the database is closed.
     */
    static public synchronized GameDBManager getInstance(Context ctx) {
        if (mInstance == null){
            synchronized (GameDBManager.class) {
                if(mInstance == null){
                    mInstance = new GameDBManager(ctx);
                }
            }
        }

        int ret = mInstance.mOpenCount.incrementAndGet();
        Log.d(TAG, "open count is " + ret);
        return mInstance;
    }

    /**
     * Only constructs the helper; the database itself is requested from it inside each read or
     * write method, through getWritableDatabase or getReadableDatabase.
     */
    public GameDBManager(Context ctx) {
        mDbHelper = new DBHelper(ctx, DB_NAME, null, DB_VERSION);
    }

    /**
     * add game to be download queue, if the insert operation is not successed,
     * we will use update sql
     */
    public synchronized void addDownloadGame(long gameID, String gameName,
            String gameUrl, String iconUrl, int state, long time) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        long ret = -1;
        if (mInsertDownloadGameStatement == null) {
            mInsertDownloadGameStatement = db
                    .compileStatement("INSERT OR IGNORE INTO download"
                            + "(game_id, game_name, game_url, icon_url, state, time)"
                            + " VALUES(?,?,?,?,?,?)");
        }

        // bindString throws IllegalArgumentException for null, so gameName, gameUrl and iconUrl
        // must be non-null; that exception is raised outside the try and reaches the caller.
        mInsertDownloadGameStatement.bindLong(1, gameID);
        mInsertDownloadGameStatement.bindString(2, gameName);
        mInsertDownloadGameStatement.bindString(3, gameUrl);
        mInsertDownloadGameStatement.bindString(4, iconUrl);
        mInsertDownloadGameStatement.bindLong(5, state);
        mInsertDownloadGameStatement.bindLong(6, time);

        try {
            // With OR IGNORE, a row that breaks a table constraint is skipped instead of failing,
            // and executeInsert then returns -1. The fallback updates only the state of the row
            // with this game_id, so its name, URLs and time stay as first stored. Calling the
            // synchronized updateGameState here works because the lock already held is reentrant.
            ret = mInsertDownloadGameStatement.executeInsert();
            if (ret < 0) {
                updateGameState(gameID, state);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same insert-or-update path as addDownloadGame, but it stores a package name instead of a
     * download URL and fixes percent at 100. On an ignored insert only the state changes, so an
     * existing row's percent and pck_name are left alone.
     */
    public synchronized void addDownloadedGame(long gameID, String gameName,
                                             String pckName, String iconUrl, int state, long time) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        long ret = -1;
        if (mInsertDownloadedGameStatement == null) {
            mInsertDownloadedGameStatement = db
                    .compileStatement("INSERT OR IGNORE INTO download"
                            + "(game_id, game_name, pck_name, icon_url, state, time, percent)"
                            + " VALUES(?,?,?,?,?,?,?)");
        }

        mInsertDownloadedGameStatement.bindLong(1, gameID);
        mInsertDownloadedGameStatement.bindString(2, gameName);
        // pckName and iconUrl must be non-null, or bindString throws IllegalArgumentException
        // before the try is reached.
        mInsertDownloadedGameStatement.bindString(3, pckName);
        mInsertDownloadedGameStatement.bindString(4, iconUrl);
        mInsertDownloadedGameStatement.bindLong(5, state);
        mInsertDownloadedGameStatement.bindLong(6, time);
        mInsertDownloadedGameStatement.bindLong(7, 100);

        try {
            ret = mInsertDownloadedGameStatement.executeInsert();
            if (ret < 0) {
                updateGameState(gameID, state);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serves as the fallback of both insert methods and matches on game_id only, so rows are never
     * created here.
     */
    public synchronized void updateGameState(long gameID, int state) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if (mUpdateGameStateStatement == null) {
            mUpdateGameStateStatement = db
                    .compileStatement("UPDATE download SET state = ? WHERE game_id = ?");
        }

        mUpdateGameStateStatement.bindLong(1, state);
        mUpdateGameStateStatement.bindLong(2, gameID);

        try {
            // An UPDATE whose game_id matches no row changes nothing and raises no error. The
            // state is then not stored anywhere, and getGameState keeps returning UNKNOWN for that
            // id.
            mUpdateGameStateStatement.execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * path must be non-null because bindString rejects null. An SQLException from execute is
     * printed and swallowed, so callers cannot tell a failed write from a successful one.
     */
    public synchronized void updateGamePath(long gameID, String path) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if (mUpdateGamePathStatement == null) {
            mUpdateGamePathStatement = db
                    .compileStatement("UPDATE download SET game_path = ? WHERE game_id = ?");
        }

        mUpdateGamePathStatement.bindString(1, path);
        mUpdateGamePathStatement.bindLong(2, gameID);

        try {
            mUpdateGamePathStatement.execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the percent as given with no range check, so a value outside 0 to 100 is written
     * unchanged.
     */
    public synchronized void updateGamePercent(long gameID, int percent) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if (mUpdateGamePercentStatement == null) {
            mUpdateGamePercentStatement = db
                    .compileStatement("UPDATE download SET percent = ? WHERE game_id = ?");
        }

        mUpdateGamePercentStatement.bindLong(1, percent);
        mUpdateGamePercentStatement.bindLong(2, gameID);

        try {
            mUpdateGamePercentStatement.execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The pck_name written here is the key used by getGameId, getGamePath(String),
     * removeGame(String) and the pck_name-based updateGameInfo overloads, so a row without it
     * cannot be reached by those.
     */
    public synchronized void updateGamePckName(long gameID, String pckName) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if (mUpdateGamePckNameStatement == null) {
            mUpdateGamePckNameStatement = db
                    .compileStatement("UPDATE download SET pck_name = ? WHERE game_id = ?");
        }

        mUpdateGamePckNameStatement.bindString(1, pckName);
        mUpdateGamePckNameStatement.bindLong(2, gameID);

        try {
            mUpdateGamePckNameStatement.execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The five updateGameInfo overloads differ in which columns they set and whether they match on
     * game_id or pck_name; each keeps its own cached statement so their parameter layouts never
     * mix. This one sets path, state and time by game_id, and the new time moves the row in the
     * time-ordered lists.
     */
    public synchronized void updateGameInfo(long gameID, String path,
            int state, long time) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if (mUpdatePathStateTimeStatement == null) {
            mUpdatePathStateTimeStatement = db
                    .compileStatement("UPDATE download SET game_path = ?, state= ?, time = ? WHERE game_id = ?");
        }

        mUpdatePathStateTimeStatement.bindString(1, path);
        mUpdatePathStateTimeStatement.bindLong(2, state);
        mUpdatePathStateTimeStatement.bindLong(3, time);
        mUpdatePathStateTimeStatement.bindLong(4, gameID);
        try {
            mUpdatePathStateTimeStatement.execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets path, package name and state by game_id but keeps the stored time, so the row keeps its
     * place in the time-ordered lists.
     */
    public synchronized void updateGameInfo(long gameID, String path, String pckName,
                                            int state) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if (mUpdatePathPckNameStateStatement == null) {
            mUpdatePathPckNameStateStatement = db
                    .compileStatement("UPDATE download SET game_path = ?, pck_name = ?, state= ? " +
                            "WHERE game_id = ?");
        }

        mUpdatePathPckNameStateStatement.bindString(1, path);
        mUpdatePathPckNameStateStatement.bindString(2, pckName);
        mUpdatePathPckNameStateStatement.bindLong(3, state);
        mUpdatePathPckNameStateStatement.bindLong(4, gameID);
        try {
            mUpdatePathPckNameStateStatement.execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches on pck_name, so every row sharing that package name gets the same percent and state;
     * with no match nothing changes and no error is raised.
     */
    public synchronized void updateGameInfo(String pckName, int percent, int state) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if (mUpdatePercentStateByPckNameStatement == null) {
            mUpdatePercentStateByPckNameStatement = db
                    .compileStatement("UPDATE download SET percent = ?, state= ? " +
                            "WHERE pck_name = ?");
        }

        mUpdatePercentStateByPckNameStatement.bindLong(1, percent);
        mUpdatePercentStateByPckNameStatement.bindLong(2, state);
        mUpdatePercentStateByPckNameStatement.bindString(3, pckName);

        try {
            mUpdatePercentStateByPckNameStatement.execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like the previous overload but also sets time, which reorders the affected rows in getGame
     * results.
     */
    public synchronized void updateGameInfo(String pckName, int percent, int state,
                                            long time) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if (mUpdatePercentStateTimeByPckNameStatement == null) {
            mUpdatePercentStateTimeByPckNameStatement = db
                    .compileStatement("UPDATE download SET percent = ?, state= ?, time = ? " +
                            "WHERE pck_name = ?");
        }

        mUpdatePercentStateTimeByPckNameStatement.bindLong(1, percent);
        mUpdatePercentStateTimeByPckNameStatement.bindLong(2, state);
        mUpdatePercentStateTimeByPckNameStatement.bindLong(3, time);
        mUpdatePercentStateTimeByPckNameStatement.bindString(4, pckName);

        try {
            mUpdatePercentStateTimeByPckNameStatement.execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets path, pck_name, state and time together for the row with this game_id; path and pckName
     * must be non-null for bindString.
     */
    public synchronized void updateGameInfo(long gameID, String path, String pckName,
            int state, long time) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if (mUpdateGameInfoStatement == null) {
            mUpdateGameInfoStatement = db
                    .compileStatement("UPDATE download SET game_path = ?, pck_name = ?, state= ?, " +
                            "time = ? WHERE game_id = ?");
        }

        mUpdateGameInfoStatement.bindString(1, path);
        mUpdateGameInfoStatement.bindString(2, pckName);
        mUpdateGameInfoStatement.bindLong(3, state);
        mUpdateGameInfoStatement.bindLong(4, time);
        mUpdateGameInfoStatement.bindLong(5, gameID);
        try {
            mUpdateGameInfoStatement.execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the value read back by getIconPath; path must be non-null for bindString.
     */
    public synchronized void updateIconPath(long gameID, String path) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if (mUpdateIconPathStatement == null) {
            mUpdateIconPathStatement = db
                    .compileStatement("UPDATE download SET icon_path = ? WHERE game_id = ?");
        }

        mUpdateIconPathStatement.bindString(1, path);
        mUpdateIconPathStatement.bindLong(2, gameID);

        try {
            mUpdateIconPathStatement.execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets cfg_path alone, whereas updateCfgAndDataPath sets it together with data_store in a
     * single statement.
     */
    public synchronized void updateCfgPath(long gameID, String cfgPath) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if (mUpdateCfgPathStatement == null) {
            mUpdateCfgPathStatement = db
                    .compileStatement("UPDATE download SET cfg_path = ? WHERE game_id = ?");
        }

        mUpdateCfgPathStatement.bindString(1, cfgPath);
        mUpdateCfgPathStatement.bindLong(2, gameID);
        try {
            mUpdateCfgPathStatement.execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public synchronized void updateCfgAndDataPath(long gameID, String cfgPath,
            String dataPath) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if (mUpdateCfgAndDataPathStatement == null) {
            mUpdateCfgAndDataPathStatement = db
                    .compileStatement("UPDATE download SET cfg_path = ?, data_store = ? " +
                            "WHERE game_id = ?");
        }

        mUpdateCfgAndDataPathStatement.bindString(1, cfgPath);
        mUpdateCfgAndDataPathStatement.bindString(2, dataPath);
        mUpdateCfgAndDataPathStatement.bindLong(3, gameID);
        try {
            mUpdateCfgAndDataPathStatement.execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no row has this game_id. An unset data_store also comes back as null from
     * simpleQueryForString, so the caller sees the two cases the same way.
     */
    public synchronized String getDataStoreDir(long gameID) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String path = null;
        if (mGetDataStoreDirStatement == null) {
            mGetDataStoreDirStatement = db
                    .compileStatement("SELECT data_store FROM download"
                            + " WHERE game_id = ?");
        }

        mGetDataStoreDirStatement.bindLong(1, gameID);
        try {
            path = mGetDataStoreDirStatement.simpleQueryForString();
        } catch (SQLiteDoneException e) {
        }

        return path;
    }

    /**
     * The long read from the state column is narrowed to int, mirroring how the insert and update
     * methods bind the int state as a long.
     */
    public synchronized int getGameState(long gameID) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        int state = State.UNKNOWN;
        if (mGetGameStateStatement == null) {
            mGetGameStateStatement = db
                    .compileStatement("SELECT state FROM download"
                            + " WHERE game_id = ?");
        }

        mGetGameStateStatement.bindLong(1, gameID);
        try {
            // SQLiteDoneException means no row matched, and UNKNOWN is returned. A stored UNKNOWN
            // is also in the downloading list, so it cannot be told apart from a missing row here.
            state = (int) mGetGameStateStatement.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
        }

        return state;
    }

    /**
     * Returns -1 when no row has this package name. If several rows share the name,
     * simpleQueryForLong yields the game_id of the first row the query produces, and the query
     * sets no order.
     */
    public synchronized long getGameId(String pckName) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        long id = -1;
        if (mGetGameIDStatement == null) {
            mGetGameIDStatement = db
                    .compileStatement("SELECT game_id FROM download"
                            + " WHERE pck_name = ?");
        }

        mGetGameIDStatement.bindString(1, pckName);
        try {
            id = mGetGameIDStatement.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
        }

        return id;
    }

    /**
     * Returns 0 both for a missing row and for a stored 0, so callers cannot use it to test
     * whether a game exists.
     */
    public synchronized int getGamePercent(long gameID) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        int percent = 0;
        if (mGetGamePercentStatement == null) {
            mGetGamePercentStatement = db
                    .compileStatement("SELECT percent FROM download"
                            + " WHERE game_id = ?");
        }

        mGetGamePercentStatement.bindLong(1, gameID);
        try {
            percent = (int) mGetGamePercentStatement.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
        }

        return percent;
    }

    /**
     * Looks up by pck_name rather than game_id, with the same first-row rule as getGameId when
     * names repeat; null means no row matched.
     */
    public synchronized String getGamePath(String pckName) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String path = null;
        if (mGetGamePathStatement == null) {
            mGetGamePathStatement = db
                    .compileStatement("SELECT game_path FROM download"
                            + " WHERE pck_name = ?");
        }

        mGetGamePathStatement.bindString(1, pckName);
        try {
            path = mGetGamePathStatement.simpleQueryForString();
        } catch (SQLiteDoneException e) {
        }

        return path;
    }

    /**
     * Same lookup keyed by game_id; returns null when no row matches or when game_path was never
     * set.
     */
    public synchronized String getGamePath(long gameID) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String path = null;
        if (mGetGamePathByIdStatement == null) {
            mGetGamePathByIdStatement = db
                    .compileStatement("SELECT game_path FROM download"
                            + " WHERE game_id = ?");
        }

        mGetGamePathByIdStatement.bindLong(1, gameID);
        try {
            path = mGetGamePathByIdStatement.simpleQueryForString();
        } catch (SQLiteDoneException e) {
        }

        return path;
    }

    /**
     * Returns the value stored by updateIconPath, or null if no row has this game_id.
     */
    public synchronized String getIconPath(long gameID) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String path = null;
        if (mGetIconPathStatement == null) {
            mGetIconPathStatement = db
                    .compileStatement("SELECT icon_path FROM download"
                            + " WHERE game_id = ?");
        }

        mGetIconPathStatement.bindLong(1, gameID);
        try {
            path = mGetIconPathStatement.simpleQueryForString();
        } catch (SQLiteDoneException e) {
        }

        return path;
    }

    /**
     * Returns the cfg_path written by updateCfgPath or updateCfgAndDataPath, or null when no row
     * matches.
     */
    public synchronized String getCfgPath(long gameID) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String path = null;
        if (mGetCfgPathStatement == null) {
            mGetCfgPathStatement = db
                    .compileStatement("SELECT cfg_path FROM download"
                            + " WHERE game_id = ?");
        }

        mGetCfgPathStatement.bindLong(1, gameID);
        try {
            path = mGetCfgPathStatement.simpleQueryForString();
        } catch (SQLiteDoneException e) {
        }

        return path;
    }

    /**
     * Inverse of getGameId: maps a game_id to its package name, or returns null when no row
     * matches.
     */
    public synchronized String getGamePckName(long gameID) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String pckName = null;
        if (mGetGamePckNameStatement == null) {
            mGetGamePckNameStatement = db
                    .compileStatement("SELECT pck_name FROM download"
                            + " WHERE game_id = ?");
        }

        mGetGamePckNameStatement.bindLong(1, gameID);
        try {
            pckName = mGetGamePckNameStatement.simpleQueryForString();
        } catch (SQLiteDoneException e) {
        }

        return pckName;
    }

    /**
     * Deletes every row with this package name; a name with no row deletes nothing. Only
     * SQLiteDoneException is caught, so any other SQLException from execute reaches the caller,
     * unlike the update methods, which print it.
     */
    public synchronized void removeGame(String pckName) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if (mRemoveGameStatement == null) {
            mRemoveGameStatement = db
                    .compileStatement("DELETE from download WHERE pck_name = ?");
        }

        mRemoveGameStatement.bindString(1, pckName);

        try {
            mRemoveGameStatement.execute();
        } catch (SQLiteDoneException e) {
        }
    }

    /**
     * Deletes the row with this game_id; afterwards getGameState reports UNKNOWN and
     * getGamePercent reports 0 for that id.
     */
    public synchronized void removeGame(long gameID) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if (mRemoveGameByIdStatement == null) {
            mRemoveGameByIdStatement = db
                    .compileStatement("DELETE from download WHERE game_id = ?");
        }

        mRemoveGameByIdStatement.bindLong(1, gameID);

        try {
            mRemoveGameByIdStatement.execute();
        } catch (SQLiteDoneException e) {
        }
    }

    /**
     * The seven states here and the eight in getDownloadGame share no value, and neither list
     * contains INSTALLED. A row therefore appears in at most one of the downloading, downloaded
     * and installed lists. This list must stay identical to the one in getDownloadingGameById.
     */
    public List<DownloadGameInfo> getDownloadingGame() {
        // Builds an SQL IN list of the form (a,b,...) from the integer constants, and getGame with
        // false returns the matching rows oldest time first. The constants are concatenated into
        // the SQL rather than bound, so they must stay numeric.
        StringBuilder state = new StringBuilder();
        state.append("(");
        state.append(State.DOWNLOADING);
        state.append(",");
        state.append(State.ERROR);
        state.append(",");
        state.append(State.IDLE);
        state.append(",");
        state.append(State.PAUSE);
        state.append(",");
        state.append(State.PAUSING);
        state.append(",");
        state.append(State.WAITING);
        state.append(",");
        state.append(State.UNKNOWN);
        state.append(")");

        return getGame(state.toString(), false);
    }

    public DownloadGameInfo getDownloadingGameById(long gameID) {
        StringBuilder state = new StringBuilder();
        state.append("(");
        state.append(State.DOWNLOADING);
        state.append(",");
        state.append(State.ERROR);
        state.append(",");
        state.append(State.IDLE);
        state.append(",");
        state.append(State.PAUSE);
        state.append(",");
        state.append(State.PAUSING);
        state.append(",");
        state.append(State.WAITING);
        state.append(",");
        state.append(State.UNKNOWN);
        state.append(")");

        // Returns null when the row with this id is missing or its state is outside the
        // downloading set, for instance a finished or installed game.
        return getGameByID(gameID, state.toString(), false);
    }

    /**
     * get the game which has download to devices
     */
    public List<DownloadGameInfo> getDownloadGame() {

        StringBuilder state = new StringBuilder();
        state.append("(");
        state.append(State.FINISH);
        state.append(",");
        state.append(State.UNPACKED);
        state.append(",");
        state.append(State.UNPACKERROR);
        state.append(",");
        state.append(State.UNPACKING);
        state.append(",");
        state.append(State.UNPACKSTOP);
        state.append(",");
        state.append(State.UNPACKSTOPPING);
        state.append(",");
        state.append(State.UNPACKWAITING);
        state.append(",");
        state.append(State.CALCULATE);
        state.append(")");

        // Passing true orders these rows newest time first, the opposite of the downloading list.
        return getGame(state.toString(), true);
    }

    public List<DownloadGameInfo> getInstalledGame() {

        StringBuilder state = new StringBuilder();
        state.append("(");
        // The IN list holds a single value, so only rows in the INSTALLED state are returned,
        // newest first.
        state.append(State.INSTALLED);
        state.append(")");

        return getGame(state.toString(), true);
    }

    /**
     * get game with state, when asc is true the order is DESC otherwise is ASC
     */
    private synchronized List<DownloadGameInfo> getGame(String state,
            boolean asc) {
        Cursor cursor = null;
        List<DownloadGameInfo> gamelist = new ArrayList<DownloadGameInfo>();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // The two queries differ only in ORDER BY direction. COLLATE NOCASE affects only
        // comparisons between text values, so integer time values are still ordered numerically.
        if (asc) {
            cursor = db
                    .rawQuery(
                            "SELECT " + "download.game_id, "
                                    + "download.game_name, "
                                    + "download.pck_name, "
                                    + "download.game_url, "
                                    + "download.icon_url, "
                                    + "download.cfg_url, "
                                    + "download.game_path, "
                                    + "download.icon_path, "
                                    + "download.cfg_path, "
                                    + "download.percent, "
                                    + "download.state "
                                    + "FROM download WHERE download.state IN "
                                    + state
                                    + " ORDER BY download.time COLLATE NOCASE DESC",
                            null);
        } else {
            cursor = db
                    .rawQuery(
                            "SELECT " + "download.game_id, "
                                    + "download.game_name, "
                                    + "download.pck_name, "
                                    + "download.game_url, "
                                    + "download.icon_url, "
                                    + "download.cfg_url, "
                                    + "download.game_path, "
                                    + "download.icon_path, "
                                    + "download.cfg_path, "
                                    + "download.percent, "
                                    + "download.state "
                                    + "FROM download WHERE download.state IN "
                                    + state
                                    + " ORDER BY download.time COLLATE NOCASE ASC",
                            null);
        }

        // Columns 0 to 10 feed the DownloadGameInfo constructor in SELECT order, so adding or
        // reordering a selected column means changing both lists together. percent and state are
        // read as long and narrowed to int. The list returned is empty, never null, when no row
        // matches.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    gamelist.add(new DownloadGameInfo(cursor.getLong(0),
                            cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), cursor.getString(4),
                            cursor.getString(5), cursor.getString(6),
                            cursor.getString(7), cursor.getString(8),
                            (int) cursor.getLong(9), (int) cursor.getLong(10)));
                } while (cursor.moveToNext());
            }
            // The cursor is closed once every row is copied into DownloadGameInfo objects, before
            // the method returns and its lock is released.
            cursor.close();
        }

        return gamelist;
    }

    /**
     * The id is written into the SQL as a decimal number. The loop overwrites info on each row, so
     * when several rows match, the last one in cursor order is returned. With asc false, as
     * getDownloadingGameById passes, that is the row with the latest time; null is returned when
     * none match.
     */
    private synchronized DownloadGameInfo getGameByID(long id, String state,
            boolean asc) {
        Cursor cursor = null;
        DownloadGameInfo info = null;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        if (asc) {
            cursor = db
                    .rawQuery(
                            "SELECT " + "download.game_id, "
                                    + "download.game_name, "
                                    + "download.pck_name, "
                                    + "download.game_url, "
                                    + "download.icon_url, "
                                    + "download.cfg_url, "
                                    + "download.game_path, "
                                    + "download.icon_path, "
                                    + "download.cfg_path, "
                                    + "download.percent, "
                                    + "download.state "
                                    + "FROM download WHERE download.game_id ="
                                    + id
                                    + " AND download.state IN " + state
                                    + " ORDER BY download.time COLLATE NOCASE DESC",
                            null);
        } else {
            cursor = db
                    .rawQuery(
                            "SELECT " + "download.game_id, "
                                    + "download.game_name, "
                                    + "download.pck_name, "
                                    + "download.game_url, "
                                    + "download.icon_url, "
                                    + "download.cfg_url, "
                                    + "download.game_path, "
                                    + "download.icon_path, "
                                    + "download.cfg_path, "
                                    + "download.percent, "
                                    + "download.state "
                                    + "FROM download WHERE download.game_id ="
                                    + id
                                    + " AND download.state IN " + state
                                    + " ORDER BY download.time COLLATE NOCASE ASC",
                            null);
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    info = new DownloadGameInfo(cursor.getLong(0),
                            cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), cursor.getString(4),
                            cursor.getString(5), cursor.getString(6),
                            cursor.getString(7), cursor.getString(8),
                            (int) cursor.getLong(9), (int) cursor.getLong(10));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return info;
    }

    /**
     * Decrements the open count and closes the helper only when it reaches zero; for example,
     * after two getInstance calls the first closeDB only logs and brings the count to 1. Calls
     * must not outnumber getInstance calls, since the count would pass below zero and later pairs
     * would no longer bring it back to zero.
     */
    public synchronized void closeDB() {
        Log.d(TAG, "==================start close db, the open count is "
                + mOpenCount.get());
        synchronized (GameDBManager.class) {
            if (mOpenCount.decrementAndGet() == 0) {
                Log.d(TAG, "============close the database=============");
                mDbHelper.close();
                mOpenCount.set(0);
                // Clearing the singleton makes the next getInstance build a new manager whose
                // statements are compiled afresh; the statements cached in this object belong to
                // the closed helper and are not carried over.
                mInstance = null;
                System.gc();
            }
        }
    }

}
