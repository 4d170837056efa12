/*
 * Closes the list activity when the head bar's back button is tapped.
 */
package com.dev.diy.android.devfun;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
    final DevFuns activity;

    FinishClickListener(DevFuns devfuns) {
        activity = devfuns;
    }

    public void onClick(View view) {
        activity.finish();
    }
}
