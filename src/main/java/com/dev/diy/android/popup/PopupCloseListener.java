/*
 * Closes the popup dialog and removes the shown ad from the owner's queue, so the next show
 * displays the following ad without starting an install check.
 */
package com.dev.diy.android.popup;

import android.view.View;

class PopupCloseListener implements View.OnClickListener {
    final PopupAdTask owner;

    PopupCloseListener(final PopupAdTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.dialog.dismiss();
        owner.removeCurrentItem();
    }
}
