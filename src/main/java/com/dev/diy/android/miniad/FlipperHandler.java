/*
 * Receives each finished ad row from ResponseParser's worker thread and attaches it to the flipper
 * on the thread whose Looper this Handler was bound to when MiniAdFlipper was constructed.
 */
package com.dev.diy.android.miniad;

import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import com.dev.diy.android.model.AdItem;
import com.dev.diy.android.devutils.DevLog;

class FlipperHandler extends Handler {
    final MiniAdFlipper owner;

    FlipperHandler(final MiniAdFlipper owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // 200 is the only code ResponseParser sends, once per ad row; any other code is
            // ignored.
            case 200:
                LinearLayout innerItem = (LinearLayout) msg.obj;
                owner.flipper.addView(innerItem);
                // The flipper is already in the container after showAds, and addView throws for a
                // view that still has a parent, so the container is cleared before the flipper is
                // added back as its only child.
                owner.container.removeAllViews();
                owner.flipper.startFlipping();
                owner.container.addView(owner.flipper);
                DevLog.logDebug("GEMini", "miniViewFlipper.getChildCount()="
                        + owner.flipper.getChildCount() + "\t"
                        + ((AdItem) innerItem.getTag()).describe());
                break;
        }
    }
}
