/*
 * Keeps the game database in step with system package broadcasts. When a package is added, it
 * marks the game installed at 100 with the current time, then deletes the stored game file and its
 * sibling .apk or .opk file. When a package is removed, it deletes the row if the package is this
 * app itself; otherwise it marks the game uninstalled and rebroadcasts the removal with the game
 * id. The database manager is closed after either branch.
 */
package com.ixvatra.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixvatra.api.MediaFile;
import com.ixvatra.api.State;
import com.ixvatra.api.XuStorageManager;
import com.ixvatra.download.db.GameDBManager;
import com.ixvatra.install.api.InstallMessage;

import java.io.File;
import java.io.IOException;

public class PackageStateReceiver extends BroadcastReceiver {
    private static final String TAG = "PackageStateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "enter the onReceive :");

        if (intent != null) {
            String action = intent.getAction();
            Log.d(TAG, "the action is " + action);
            GameDBManager db = GameDBManager.getInstance(context);
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {


                // The Intent data has the form package:name, so the scheme-specific part is the
                // bare package name.
                String packageName = intent.getData().getSchemeSpecificPart();
                db.updateGameInfo(packageName, 100, State.INSTALLED, System.currentTimeMillis());

                // The path is read after the status update; a null path skips all file deletion.
                String dir = db.getGamePath(packageName);
                if (dir != null) {
                    File file = new File(dir);
                    if (file != null && file.exists()) {
                        deleteFile(context, file);
                    }
                    // also delete the matching .opk/.apk file.
                    if (dir.endsWith(".apk")) {
                        // String.replace swaps every ".apk" in the path for ".opk", not only the
                        // extension; for example, /games/a.apk becomes /games/a.opk.
                        File f = new File(dir.replace(".apk", ".opk"));
                        if (f != null && f.exists()) {
                            deleteFile(context, f);
                        }
                    } else if (dir.endsWith(".opk")) {
                        File f = new File(dir.replace(".opk", ".apk"));
                        if (f != null && f.exists()) {
                            deleteFile(context, f);
                        }

                    }

                }


            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                String packageName = intent.getData().getSchemeSpecificPart();
                // If the removed package is this app, only its own row is deleted and no broadcast
                // is sent.
                if(context.getPackageName().equals(packageName)){
                    db.removeGame(packageName);
                }else {
                    db.updateGameInfo(packageName, 0, State.UNINSTALLED);
                    long gameID = db.getGameId(packageName);
                    sendPackageRemoved(context, gameID);
                }
            }
            // Runs for every non-null intent, including actions matching neither branch, so the
            // manager fetched above is closed on each call.
            db.closeDB();
        }


    }

    private void sendPackageRemoved(Context ctx, long gameID) {
        Intent in = new Intent(InstallMessage.ACTION_APK_UNINSTALL);
        in.putExtra(InstallMessage.EXTRA_IS_PACK, true);
        in.putExtra(InstallMessage.EXTRA_GAME_ID, gameID);
        ctx.sendBroadcast(in);

    }



    /**
     * Paths this process cannot operate on directly are deleted through MediaFile and the content
     * resolver. An IOException is only logged, and the boolean from a direct File.delete is
     * ignored.
     */
    private void deleteFile(Context context, File file) {
        if (!XuStorageManager.canOperateDirect(file.getAbsolutePath(), context)) {
            MediaFile media = new MediaFile(context.getContentResolver(), file);
            try {
                media.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            file.delete();
        }
    }


}
