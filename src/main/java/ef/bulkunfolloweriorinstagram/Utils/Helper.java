/*
 * Keeps a single static progress dialog. ShowHUD replaces whatever is showing with a new one and
 * HideHUD closes it and clears the field. Both go through runOnUiThread, so the field is read and
 * written only on the main thread.
 */
package ef.bulkunfolloweriorinstagram.Utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * One progress dialog at a time. The library's results arrive on other threads, so the dialog is
 * shown and closed on the UI thread, in the order of the calls.
 */
public class Helper {
    private static SweetAlertDialog hud;

    public static void ShowHUD(final Activity activity, final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismissing the previous dialog first keeps two from stacking when ShowHUD is
                // called twice with no HideHUD in between.
                if (hud != null) {
                    hud.dismiss();
                }
                hud = new SweetAlertDialog(activity, SweetAlertDialog.PROGRESS_TYPE)
                        .setTitleText(title)
                        .setContentText(message);
                // Not cancelable, so the back button cannot remove it; only HideHUD or a later
                // ShowHUD does.
                hud.setCancelable(false);
                hud.show();
            }
        });
    }

    public static void HideHUD() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hud != null) {
                    hud.dismiss();
                    // Clearing the field makes a second HideHUD do nothing.
                    hud = null;
                }
            }
        });
    }

    private static void runOnUiThread(Runnable runnable) {
        // On the main thread the work runs at once, before the caller returns. From other threads
        // it is queued behind earlier posted work, which keeps calls in order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
