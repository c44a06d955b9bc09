/*
 * Timer task that posts a ToastCancelRunnable so its toast is cancelled on the UI thread.
 */
package com.weldevex.ui;

import android.widget.Toast;

import java.util.TimerTask;

class ToastCancelTask extends TimerTask {


    final Toast toast;

    ToastCancelTask(Toast toast) {
        this.toast = toast;
    }

    @Override
    public void run() {
        DYUiThreadExecutor.post(new ToastCancelRunnable(this, "showPreviewToast"));
    }


}
