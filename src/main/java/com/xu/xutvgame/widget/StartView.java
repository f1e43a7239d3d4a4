/*
 * Runs the startup loading screen. After device registration it fetches a hot list of six games, a
 * recent list of four games and four collection entries, then downloads each entry's image one at
 * a time into matching drawable lists while a percentage text tracks progress. The stage in
 * mMission and the position in mCurIndex are shared by the image response and error listeners,
 * which use them to fetch the next item, retry the same one or start the next stage. After the
 * last collection image, the handler checks the download database against installed packages and
 * reports completion.
 */
package com.xu.xutvgame.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.ixvatra.Collection;
import com.ixvatra.GameApplication;
import com.ixvatra.GameList;
import com.ixvatra.LookUpPackage;
import com.ixvatra.OnResponseListener;
import com.ixvatra.RegisterDevice;
import com.ixvatra.api.CollectionInfo;
import com.ixvatra.api.GameInfo;
import com.ixvatra.api.NetworkAllocID;
import com.ixvatra.api.State;
import com.ixvatra.api.XuPackageInfo;
import com.ixvatra.download.api.DownloadGameInfo;
import com.ixvatra.download.db.GameDBManager;
import com.ixvatra.singleLoadImage.SingleImageCache;
import com.ixvatra.umeng.UmengApi;
import com.xu.xutvgame.R;
import com.xu.xutvgame.XuActivityManager;

import debug.XuDebug;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Loaded data is reached through getInstance after dismiss. A constructor that finds a published
 * instance does no loading, so that new object's lists stay null.
 */
public class StartView {
    private final String TAG = "StartView";
    /**
     * Set only by dismiss and cleared by exit and destroy. While it is non-null, the constructor
     * skips loading.
     */
    private static StartView sStartView;

    /**
     * Loading stages run in the order REC, LATEST, COLLECTION, and reload restarts from the stage
     * that failed.
     */
    private enum Mission {
        REC, LATEST, COLLECTION,
    }

    /**
     * Read by both image listeners to route each result, so each load method sets it before its
     * stage's first image request.
     */
    private Mission mMission = Mission.REC;
    private GameList mGameList;
    private Context mContext;

    /**
     * Paired lists: index i of mRecDrawables is the image for index i of mRecGameInfos, because
     * images are fetched in order and appended only on success. The latest and collection pairs
     * follow the same rule.
     */
    private ArrayList<GameInfo> mRecGameInfos;
    private ArrayList<Drawable> mRecDrawables;

    private ArrayList<GameInfo> mLatestGameInfos;
    private ArrayList<Drawable> mLatestDrawables;

    private ArrayList<CollectionInfo> mCollectionInfos;
    private ArrayList<Drawable> mCollectionDrawables;
    private Collection mCollection;

    private Resources mRes;

    /**
     * Position within the current stage's list. Each load method resets it to zero, and only a
     * successful image advances it, so the retry paths refetch the same item. getRecWidth and
     * getRecHeight also read it on the worker thread.
     */
    int mCurIndex = 0;
    private Handler mHandler;
    private TextView mTxvLoading;

    private SharedPreferences mSharedPreferences;

    /**
     * Pixel sizes are read from dimension resources in init and passed as the decode bounds of
     * each image request. Which recommended size applies depends on the slot index.
     */
    private int mRecSmallWidth, mRecSmallHeight, mRecLandWidth, mRecLandHeight;
    private int mRecPortWidth, mRecPortHeight;
    private int mLatestWidth, mLatestHeight;
    private int mCollectWidth, mCollectHeight;

    /**
     * Percentage shown by updateProgress. Each list adds 10 and each following image adds 5,
     * except the last hot and recent images, which start the next stage instead: 10+5×5=35, then
     * 35+10+3×5=60, then 60+10+4×5=90, then 99 if packages are looked up.
     */
    private int mCurProgress = 0;
    private LoadDoneListener mLoadDoneListener;

    private View mView;
    /**
     * Set by every failed registration or list request and when there is no network. reload acts
     * only while it is true.
     */
    private boolean isNetError = false;

    /**
     * Installed user packages with no matching installed entry in the download database.
     * reloadDownloadGame builds this list and it is sent to the lookup request.
     */
    ArrayList<PackageInfo> mLookPackageInfos;

    private GameDBManager mDbManager;

    /**
     * handler msg
     */
    private enum Msg {
        /**
         * Messages are sent and matched by ordinal through values(), so every what posted to the
         * handler must be an ordinal of this enum. TIMEOUT has no action.
         */
        DONE, PROGRESS, TIMEOUT,
    }

    /**
     * Checked only by the three image loaders. After exit, the image chain stops at its next step,
     * but a pending registration or list callback still runs.
     */
    private boolean isExit = false;

    /**
     * Clearing the published instance makes the next constructor load everything again.
     */
    public void exit() {
        XuDebug.d(TAG, "exit");
        sStartView = null;
        isExit = true;
    }

    public boolean isNetError() {
        return isNetError;
    }

    /**
     * Acts only after a network failure or a failed request. If the network is back it clears the
     * flag and restarts the list that failed, or from device registration, otherwise it shows the
     * error text again.
     */
    synchronized public void reload() {
        if (isNetError) {
            if (XuActivityManager.isNetworkConnected(mContext)) {
                isNetError = false;
                // mMission still names the stage that failed. The REC case restarts at
                // registration because loadRec is reached only from a successful registration.
                if (mMission == Mission.LATEST) {
                    loadLatest();
                } else if (mMission == Mission.COLLECTION) {
                    loadCollection();
                } else {
                    registerDevice();
                }
            } else {
                isNetError = true;
                mTxvLoading.setText(R.string.loading_net_error);
            }
        }
    }

    public static StartView getInstance() {
        return sStartView;
    }

    public StartView(Context context, LoadDoneListener listener, View loadView) {
        mContext = context;
        mView = loadView;
        mLoadDoneListener = listener;

        // With a published instance, the loading view is hidden and the listener fires at once
        // with no request made.
        if (sStartView != null) {
            XuDebug.d(TAG, "1");
            mView.setVisibility(View.INVISIBLE);
            mLoadDoneListener.onLoadDone();
        } else {
            // The database stays open until lookUpInstalledApk closes it on one of its outcomes.
            mDbManager = GameDBManager.getInstance(mContext);
            XuDebug.d(TAG, "2");
            mRes = mContext.getResources();
            init();
        }
    }

    /**
     * Reads sizes, clears the single-image cache, shows 0 percent and builds the handler. It then
     * registers the device, or shows the network error when offline and waits for reload.
     */
    private void init() {
        mRecSmallWidth = (int) mContext.getResources().getDimension(R.dimen.recommend_land_large_widht);
        mRecSmallHeight = (int) mContext.getResources().getDimension(R.dimen.recommend_land_small_height);
        mRecLandHeight = (int) mContext.getResources().getDimension(R.dimen.recommend_land_large_height);
        mRecLandWidth = (int) mContext.getResources().getDimension(R.dimen.recommend_land_large_widht);
        mRecPortWidth = (int) mContext.getResources().getDimension(R.dimen.recommend_port_width);
        mRecPortHeight = (int) mContext.getResources().getDimension(R.dimen.recommend_poar_height);
        mLatestHeight = (int) mContext.getResources().getDimension(R.dimen.latest_port_height);
        mLatestWidth = (int) mContext.getResources().getDimension(R.dimen.latest_port_width);
        mCollectHeight = (int) mContext.getResources().getDimension(R.dimen.collection_height);
        mCollectWidth = (int) mContext.getResources().getDimension(R.dimen.collection_width);

        SingleImageCache.destroy();
        mSharedPreferences = mContext.getSharedPreferences("singleCache", Context.MODE_PRIVATE);
        boolean isFirst = mSharedPreferences.getBoolean("isFirst", true);

        mTxvLoading = (TextView) mView.findViewById(R.id.TxvLadingViewText);
        // mTxvLoading must be found before updateProgress, which writes the starting 0 into it.
        updateProgress();
        // The first start stores false, so every later start reads false.
        if (isFirst) {
            XuDebug.d(TAG, "clear signle cache");
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean("isFirst", false);
            editor.commit();
        } else {
            XuDebug.d(TAG, "Not fist");
        }

        // The lists are created before any request so that the listeners can append to them.
        mRecDrawables = new ArrayList<Drawable>();
        mRecGameInfos = new ArrayList<GameInfo>();
        mLatestDrawables = new ArrayList<Drawable>();
        mLatestGameInfos = new ArrayList<GameInfo>();
        mCollectionDrawables = new ArrayList<Drawable>();
        mCollectionInfos = new ArrayList<CollectionInfo>();

        // The handler must exist before registration, because the first list callback posts
        // progress to it.
        initHandler();

        if (XuActivityManager.isNetworkConnected(mContext)) {
            registerDevice();
        } else {
            isNetError = true;
            mTxvLoading.setText(R.string.loading_net_error);
        }
    }

    /**
     * Recheck download game database ensure it right
     */
    private void reloadDownloadGame() {
        XuDebug.d(TAG, "reloadDownloadGame");

        // Example: the database has rows for A and B, and the device's user apps are A and C, with
        // B not installed. The first two loops leave rightInfos = [A]. The last two mark the
        // position of A in pInfos and leave mLookPackageInfos = [C].
        List<DownloadGameInfo> infos = mDbManager.getInstalledGame();
        List<DownloadGameInfo> rightInfos = new ArrayList<DownloadGameInfo>();
        Vector<Integer> unInstallIndex = new Vector<Integer>();

        int i = 0;
        int j = 0;

        // Records the indices of database rows whose package is no longer installed, so the next
        // loop can keep only the other rows.
        for (; i < infos.size(); i++) {
            if (!XuActivityManager.isAppInstalled(mContext, infos.get(i).getPckName())) {
                unInstallIndex.add(i);
            }
        }

        for (i = 0; i < infos.size(); ++i) {
            boolean isFind = false;
            for (j = 0; j < unInstallIndex.size(); ++j) {
                if (unInstallIndex.get(j) == i) {
                    isFind = true;
                    break;
                }

            }

            if (!isFind) {
                rightInfos.add(infos.get(i));
            }
        }

        // The index vector is reused for positions in pInfos. A package matching several rows is
        // recorded more than once, which the membership test below tolerates.
        unInstallIndex.clear();
        ArrayList<PackageInfo> pInfos = getInstalledApps();
        mLookPackageInfos = new ArrayList<PackageInfo>();

        for (i = 0; i < pInfos.size(); i++) {
            for (j = 0; j < rightInfos.size(); j++) {
                if (pInfos.get(i).packageName.equals(rightInfos.get(j).getPckName())) {
                    unInstallIndex.add(i);
                }
            }

        }

        for (i = 0; i < pInfos.size(); i++) {
            boolean isFindIt = false;
            for (j = 0; j < unInstallIndex.size(); j++) {
                if (unInstallIndex.get(j) == i) {
                    isFindIt = true;
                    break;
                }
            }
            if (!isFindIt) {
                mLookPackageInfos.add(pInfos.get(i));
            }
        }
        lookUpInstalledApk();
    }

    /**
     * Every outcome closes the database and calls onLoadDone once: immediately when no package
     * needs lookup, or from the lookup's error or completion callback.
     */
    public void lookUpInstalledApk() {
        if (mLookPackageInfos.size() > 0) {
            // Shows 99 percent while the package lookup is pending.
            mCurProgress = 99;
            mHandler.sendEmptyMessage(Msg.PROGRESS.ordinal());
            LookUpPackage lookUpPackage = new LookUpPackage(mContext);
            lookUpPackage.setOnResponseListener(new OnResponseListener<List<XuPackageInfo>>() {

                @Override
                public void onError(int statusCode, VolleyError error) {
                    mDbManager.closeDB();
                    mLoadDoneListener.onLoadDone();
                }

                @Override
                public void onComplete(List<XuPackageInfo> packageInfos) {

                    // Each returned package is recorded in the database as installed, stamped with
                    // the current time.
                    for (int i = 0; i < packageInfos.size(); ++i) {
                        XuPackageInfo info = packageInfos.get(i);
                        mDbManager.addDownloadedGame(info.getGameID(), info.getGameName(),
                                info.getPackageName(), info.getIconUrl(),
                                State.INSTALLED,
                                System.currentTimeMillis());
                    }
                    mDbManager.closeDB();
                    mLoadDoneListener.onLoadDone();
                }
            });
            lookUpPackage.lookup(mLookPackageInfos);
        } else {
            mDbManager.closeDB();
            mLoadDoneListener.onLoadDone();
        }

    }

    /**
     * Returns installed packages that lack the system flag, excluding this app's own package.
     * Flags 0 asks the package manager for no extra package details.
     */
    private ArrayList<PackageInfo> getInstalledApps() {
        PackageManager packageManager = mContext.getPackageManager();
        ArrayList<PackageInfo> apps = new ArrayList<PackageInfo>();
        List<PackageInfo> packs = packageManager.getInstalledPackages(0);
        final String myPackageName = mContext.getApplicationInfo().packageName;
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);

            if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0)
                continue;// 排除系统应用程序

            if (p.applicationInfo.packageName.equals(myPackageName)) // 排除自己
                continue;

            apps.add(p);
        }
        return apps;
    }

    /**
     * Fills the placeholder of the loading_data string with the progress passed as a string, so 35
     * is shown as "35". It touches the view, so it runs on the handler's thread or in init.
     */
    private void updateProgress() {
        String s = mContext.getString(R.string.loading_data);
        s = String.format(s, mCurProgress + "");
        mTxvLoading.setText(s);
    }

    /**
     * Maps hot-list slot 0 to 5 to a decode width. Slots 0, 2 and 3 use mRecSmallWidth, slot 1 the
     * landscape width, and slots 4 and 5 the portrait width. Any other index gives 0.
     */
    private int getRecWidth() {
        int result = 0;
        switch (mCurIndex) {
            case 0:
                result = mRecSmallWidth;
                break;
            case 1:
                result = mRecLandWidth;
                break;
            case 2:
                result = mRecSmallWidth;
                break;
            case 3:
                result = mRecSmallWidth;
                break;
            case 4:
                result = mRecPortWidth;
                break;
            case 5:
                result = mRecPortWidth;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Uses the same slot mapping as getRecWidth for heights. The two must change together so each
     * slot keeps a matching size.
     */
    private int getRecHeight() {
        int result = 0;
        switch (mCurIndex) {
            case 0:
                result = mRecSmallHeight;
                break;
            case 1:
                result = mRecLandHeight;
                break;
            case 2:
                result = mRecSmallHeight;
                break;
            case 3:
                result = mRecSmallHeight;
                break;
            case 4:
                result = mRecPortHeight;
                break;
            case 5:
                result = mRecPortHeight;
                break;

            default:
                break;
        }

        return result;
    }

    private void initHandler() {
        // Bound to the looper of the thread that runs init, so updateProgress and
        // reloadDownloadGame run there. DONE refreshes the text before the database check starts.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (Msg.values()[msg.what]) {
                    case DONE:
                        updateProgress();
                        reloadDownloadGame();
                        break;
                    case PROGRESS:
                        updateProgress();
                        break;
                    case TIMEOUT:
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void registerDevice() {
        RegisterDevice registerDevice = RegisterDevice.getInstance(mContext);
        registerDevice.setOnResponseListener(new OnResponseListener<NetworkAllocID>() {

            // On failure the loader shows the network error, and a key press retries through
            // reload(). Loading starts only after a successful registration.
            @Override
            public void onError(int statusCode, VolleyError error) {
                isNetError = true;
                mTxvLoading.setText(R.string.loading_net_error);
            }

            @Override
            public void onComplete(NetworkAllocID allocID) {
                // The hot list is requested before the login report is sent.
                loadRec();
                UmengApi.reportLogin(mContext);
            }

        });
        registerDevice.startRegisterDevice();
    }

    /**
     * First stage: selects REC, resets the slot index and requests the hot list.
     */
    private void loadRec() {
        XuDebug.d(TAG, "loadRec");
        mMission = Mission.REC;
        mCurIndex = 0;
        mGameList = new GameList(mContext);
        mGameList.setOnResponseListener(new OnResponseListener<List<GameInfo>>() {

            @Override
            public void onError(int statusCode, VolleyError error) {
                // Shows the network error. A key press retries through reload().
                isNetError = true;
                mTxvLoading.setText(R.string.loading_net_error);
            }

            @Override
            public void onComplete(List<GameInfo> gameInfos) {
                XuDebug.d(TAG, "onComplete");
                XuDebug.d(TAG, "count: " + gameInfos.size());
                // Expects at least six games. The first six fill the recommendation slots, whose
                // sizes getRecWidth and getRecHeight choose by index.
                for (int i = 0; i < 6; i++) {
                    mRecGameInfos.add(gameInfos.get(i));

                }
                mCurProgress += 10;
                mHandler.sendEmptyMessage(Msg.PROGRESS.ordinal());
                // Starts the image chain at slot 0. Each success in getResponListener requests the
                // next slot.
                loadRecImage(mRecGameInfos.get(mCurIndex));
            }
        });
        mGameList.startGetGameList("hot");
    }

    private void loadLatest() {
        XuDebug.d(TAG, "loadLatest");
        mMission = Mission.LATEST;
        mCurIndex = 0;
        mGameList = new GameList(mContext);
        mGameList.setOnResponseListener(new OnResponseListener<List<GameInfo>>() {

            @Override
            public void onError(int statusCode, VolleyError error) {
                isNetError = true;
                mTxvLoading.setText(R.string.loading_net_error);
            }

            @Override
            public void onComplete(List<GameInfo> gameInfos) {
                XuDebug.d(TAG, "onComplete");
                XuDebug.d(TAG, "count: " + gameInfos.size());
                // Expects at least four games. Only these four get images, using the vertical icon
                // URL at the fixed latest size.
                for (int i = 0; i < 4; i++) {
                    mLatestGameInfos.add(gameInfos.get(i));

                }
                mCurProgress += 10;
                mHandler.sendEmptyMessage(Msg.PROGRESS.ordinal());
                loadLatestImage(mLatestGameInfos.get(mCurIndex));
            }
        });
        mGameList.startGetGameList("recent");
    }

    private void loadCollection() {
        XuDebug.d(TAG, "loadCollection");
        mMission = Mission.COLLECTION;
        mCurIndex = 0;
        mCollection = new Collection(mContext);
        mCollection.setOnResponseListener(new OnResponseListener<List<CollectionInfo>>() {

            @Override
            public void onError(int statusCode, VolleyError error) {
                isNetError = true;
                mTxvLoading.setText(R.string.loading_net_error);
            }

            @Override
            public void onComplete(List<CollectionInfo> collectionInfos) {
                Log.d(TAG, "onComplete: load Collection list over");
                // Expects at least four entries from the request made below with arguments 0 and
                // 4.
                for (int i = 0; i < 4; i++) {
                    mCollectionInfos.add(collectionInfos.get(i));
                }
                mCurProgress += 10;
                mHandler.sendEmptyMessage(Msg.PROGRESS.ordinal());
                loadImage(mCollectionInfos.get(mCurIndex));
            }
        });

        mCollection.startGetCollection(0, 4);
    }

    /**
     * Queues one request from a new short-lived thread. The bitmap or error comes back through the
     * listeners, which read mMission and mCurIndex at that moment, so each stage has one image
     * request in flight at a time.
     */
    private void loadRecImage(final GameInfo info) {
        if (!isExit) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    RequestQueue requestQueue = GameApplication.getInstance(mContext)
                            .getRequestQueuePicture();
                    ImageRequest imageRequest = new ImageRequest(info.getGameIconUrl(),
                            getResponListener(), getRecWidth(), getRecHeight(),
                            Bitmap.Config.ALPHA_8, getErrorListener());
                    requestQueue.add(imageRequest);
                }

            }).start();
        }
    }

    /**
     * Same pattern as loadRecImage, using the vertical icon URL and the fixed latest size.
     */
    private void loadLatestImage(final GameInfo info) {
        if (!isExit) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    RequestQueue requestQueue = GameApplication.getInstance(mContext)
                            .getRequestQueuePicture();
                    ImageRequest imageRequest = new ImageRequest(info.getGameVIconUrl(),
                            getResponListener(), mLatestWidth, mLatestHeight, Bitmap.Config.ALPHA_8,
                            getErrorListener());
                    requestQueue.add(imageRequest);
                }

            }).start();
        }

    }

    /**
     * Same pattern as loadRecImage, using the collection image URL and the collection size.
     */
    private void loadImage(final CollectionInfo info) {
        if (!isExit) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    RequestQueue requestQueue = GameApplication.getInstance(mContext)
                            .getRequestQueuePicture();
                    ImageRequest imageRequest = new ImageRequest(info.getCollImgUrl(),
                            getResponListener(), mCollectWidth, mCollectHeight, Bitmap.Config.ALPHA_8,
                            getErrorListener());
                    requestQueue.add(imageRequest);
                }
            }).start();
        }

    }

    /**
     * Each getter returns the live list itself, so callers see, and can change, the loaded data.
     */
    public ArrayList<GameInfo> getRecInfos() {
        return mRecGameInfos;
    }

    public ArrayList<Drawable> getRecDrawable() {
        return mRecDrawables;
    }

    public ArrayList<GameInfo> getLatestInfos() {
        return mLatestGameInfos;
    }

    public ArrayList<Drawable> getLatestDrawable() {
        return mLatestDrawables;
    }

    public ArrayList<CollectionInfo> getCollectionInfo() {
        return mCollectionInfos;
    }

    public ArrayList<Drawable> getCollectionDrawable() {
        return mCollectionDrawables;
    }

    /**
     * Hides the loading view and publishes this instance. After this, getInstance returns it and
     * new constructors skip loading.
     */
    public void dismiss() {
        mView.setVisibility(View.INVISIBLE);
        sStartView = this;
    }

    /**
     * Clears the published instance and recycles every loaded bitmap, so drawables from these
     * lists must not be drawn afterwards. The casts hold because getResponListener adds only
     * BitmapDrawable objects.
     */
    public void destroy() {
        sStartView = null;
        if (mRecDrawables != null) {
            for (Drawable drawable : mRecDrawables) {
                BitmapDrawable bDrawable = (BitmapDrawable) drawable;
                if (bDrawable.getBitmap() != null && !bDrawable.getBitmap().isRecycled()) {
                    bDrawable.getBitmap().recycle();
                }
            }
        }

        if (mLatestDrawables != null) {
            for (Drawable drawable : mLatestDrawables) {
                BitmapDrawable bDrawable = (BitmapDrawable) drawable;
                if (bDrawable.getBitmap() != null && !bDrawable.getBitmap().isRecycled()) {
                    bDrawable.getBitmap().recycle();
                }
            }
        }

        if (mCollectionDrawables != null) {
            for (Drawable drawable : mCollectionDrawables) {
                BitmapDrawable bDrawable = (BitmapDrawable) drawable;
                if (bDrawable.getBitmap() != null && !bDrawable.getBitmap().isRecycled()) {
                    bDrawable.getBitmap().recycle();
                }
            }
        }
    }

    private Response.Listener<Bitmap> getResponListener() {
        return new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                // Each success appends the drawable and advances mCurIndex. When the index reaches
                // the list size the next stage starts, and after the collection stage DONE is
                // posted. A null bitmap retries the same item without advancing.
                switch (mMission) {
                    case REC:
                        if (response != null) {
                            Drawable d = new BitmapDrawable(mRes, response);
                            mRecDrawables.add(d);
                            mCurIndex++;
                            // Example in REC: after the sixth image, mCurIndex becomes 6, equal to
                            // the list size, so loadLatest runs instead of another image request.
                            if (mCurIndex < mRecGameInfos.size()) {
                                mCurProgress += 5;
                                mHandler.sendEmptyMessage(Msg.PROGRESS.ordinal());
                                loadRecImage(mRecGameInfos.get(mCurIndex));
                            } else {
                                loadLatest();
                            }
                        } else {
                            loadRecImage(mRecGameInfos.get(mCurIndex));
                        }
                        break;
                    case LATEST:
                        if (response != null) {
                            Drawable d = new BitmapDrawable(mRes, response);
                            mLatestDrawables.add(d);
                            mCurIndex++;
                            if (mCurIndex < mLatestGameInfos.size()) {
                                mCurProgress += 5;
                                mHandler.sendEmptyMessage(Msg.PROGRESS.ordinal());
                                loadLatestImage(mLatestGameInfos.get(mCurIndex));
                            } else {
                                loadCollection();
                            }
                        } else {
                            loadLatestImage(mLatestGameInfos.get(mCurIndex));
                        }
                        break;
                    case COLLECTION:
                        if (response != null) {
                            Drawable d = new BitmapDrawable(mRes, response);
                            mCollectionDrawables.add(d);
                            mCurIndex++;
                            if (mCurIndex < mCollectionInfos.size()) {
                                mCurProgress += 5;
                                mHandler.sendEmptyMessage(Msg.PROGRESS.ordinal());
                                loadImage(mCollectionInfos.get(mCurIndex));
                            } else {
                                // The last collection image still adds 5. PROGRESS and DONE are
                                // then queued in that order, so the text shows 90 before the
                                // database check.
                                mCurProgress += 5;
                                mHandler.sendEmptyMessage(Msg.PROGRESS.ordinal());
                                mHandler.sendEmptyMessage(Msg.DONE.ordinal());
                            }
                        } else {
                            loadImage(mCollectionInfos.get(mCurIndex));
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Retries the failed item of the current stage with no attempt limit, leaving mCurIndex
     * unchanged, so the stage waits until that image succeeds.
     */
    private Response.ErrorListener getErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                switch (mMission) {
                    case REC:
                        loadRecImage(mRecGameInfos.get(mCurIndex));
                        break;
                    case LATEST:
                        loadLatestImage(mLatestGameInfos.get(mCurIndex));
                        break;
                    case COLLECTION:
                        loadImage(mCollectionInfos.get(mCurIndex));
                        break;
                    default:
                        break;

                }

            }
        };
    }

}
