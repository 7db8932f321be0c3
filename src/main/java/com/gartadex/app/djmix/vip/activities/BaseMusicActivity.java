/*
 * Adds exit, app-update and rating prompts to BaseActivity. checkForUpdate compares a fixed code
 * with a remote-config value and offers the store listing when the remote value is higher. The
 * rating dialog keeps the stars the user picked. OK then leads to a store prompt for ratings above
 * 4 and to a thank-you prompt otherwise. Every button of those two prompts, and cancel on the
 * rating dialog, ends in exitApp. exitApp only backgrounds the task while a sticky PlaybackUpdate
 * reports playing. Otherwise it posts a destroy command, clears sticky events and finishes.
 */
package com.gartadex.app.djmix.vip.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RatingBar;

import com.gartadex.app.djmix.vip.App;
import com.gartadex.app.djmix.vip.models.playback.PlaybackUpdate;
import com.gartadex.app.djmix.vip.models.playback.PlayerCommand;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.Prefs;
import com.gartadex.app.djmix.vip.utils.admob.ConfigPrefs;
import com.music.app.dj.nonstop.R;

import org.greenrobot.eventbus.EventBus;

public class BaseMusicActivity extends BaseActivity {
    /**
     * Last star value the user chose in the rating dialog. It starts at 0 and is not reset between
     * dialogs, so pressing OK without touching the bar uses 0 or an earlier choice.
     */
    private float rating;

    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseMusicActivity.this);
        builder.setMessage(R.string.need_update);
        builder.setPositiveButton(R.string.lbl_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Opens the store listing for the package named by the remote_app_package config
                // key.
                AppUtils.openStoreListing(BaseMusicActivity.this, ConfigPrefs.getInstance().get("remote_app_package", String.class));
            }
        }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void showStoreDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseMusicActivity.this);
        builder.setMessage(R.string.dialog_go_to_store);
        builder.setPositiveButton(R.string.lbl_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AppUtils.openAppInStore(BaseMusicActivity.this);
                // exitApp runs right after the store is launched, so this screen is finished or
                // backgrounded behind it.
                exitApp();
            }
        }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                exitApp();
            }
        });
        // Not cancelable, so a back press or an outside tap cannot skip the exit that both buttons
        // perform.
        builder.setCancelable(false);
        builder.show();
    }

    private void showThanksDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseMusicActivity.this);
        builder.setMessage(R.string.dialog_thank);
        builder.setPositiveButton(R.string.lbl_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                exitApp();
            }
        }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                exitApp();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    protected void checkForUpdate() {
        int currVersion = 3;
        // A remote value of 4 beats the fixed 3 and shows the prompt. A value of 3 or lower shows
        // nothing.
        int remoteVersion = ConfigPrefs.getInstance().get("remote_store_version_code", Integer.class);
        if (currVersion < remoteVersion) {
            showUpdateDialog();
        }
    }

    protected boolean exitApp() {
        PlaybackUpdate update = EventBus.getDefault().getStickyEvent(PlaybackUpdate.class);
        // The sticky PlaybackUpdate holds the last posted state. If it says playing, the task only
        // moves to the background and the activity is not finished.
        if (update != null && update.state.playing) {
            moveTaskToBack(true);
            return true;
        }
        // Posts the destroy command, then drops every sticky event, so a later getStickyEvent,
        // such as the check above, finds nothing.
        EventBus.getDefault().post(new PlayerCommand(PlayerCommand.CommandType.CHOOSE_DESTROY_ACTIVITY));
        EventBus.getDefault().removeAllStickyEvents();
        App.isReady = false;
        finish();
        // Returns true on both paths.
        return true;
    }

    protected void showRatingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseMusicActivity.this);
        View view = getLayoutInflater().inflate(R.layout.dialog_rate, null);
        builder.setView(view);
        RatingBar ratingBar = view.findViewById(R.id.rateView);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Only changes made by the user are kept, so programmatic updates to the bar leave
                // the stored value alone.
                if (fromUser) {
                    BaseMusicActivity.this.rating = rating;
                }
            }
        });
        builder.setPositiveButton(R.string.lbl_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Rate status is recorded only on OK. Cancel exits without setting it.
                Prefs.setRateStatus(true);
                dialog.dismiss();
                // The test is strictly above 4, so 4.0 leads to the thanks dialog and 4.5 or 5.0
                // to the store prompt.
                if (rating > 4.0f) {
                    showStoreDialog();
                } else {
                    showThanksDialog();
                }
            }
        }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                exitApp();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }
}
