/*
 * Cancels, on the UI thread, the toast held by the given ToastCancelTask.
 */
package com.weldevex.ui;

import com.weldevex.dyutils.threads.DYRunnable;

class ToastCancelRunnable extends DYRunnable {

    private final ToastCancelTask task;

    ToastCancelRunnable(ToastCancelTask task, String name) {
        super(name);
        this.task = task;
    }

    @Override
    public void onRun() {
        task.toast.cancel();
    }
}
