/*
 * Handles taps on the mini ad flipper: in dev list mode it only calls DevInstance.loadFuns,
 * otherwise it sets a DevInstance flag and opens the AdItem tagged on the child view currently
 * shown.
 */
package com.dev.diy.android.miniad;

import android.view.View;

import com.dev.diy.android.model.AdItem;
import com.dev.diy.android.devmain.DevInstance;

class FlipperClickListener implements View.OnClickListener {
    final MiniAdFlipper owner;

    FlipperClickListener(final MiniAdFlipper owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (DevInstance.isDevOpenList) {
            DevInstance.loadFuns();
        } else {
            // getCurrentView is null until at least one ad has been added
            if (owner.flipper.getCurrentView() == null) {
                return;
            }
            DevInstance.isDevIntegraWallOrNormalGE = true;
            // ResponseParser tags every row it builds with an AdItem, so this cast holds for any
            // child added through FlipperHandler.
            AdItem ad = (AdItem) owner.flipper.getCurrentView().getTag();
            ad.open(owner.context);
        }
    }
}
