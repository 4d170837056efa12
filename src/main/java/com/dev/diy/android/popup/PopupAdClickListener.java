/*
 * Handles a tap on the popup ad image: closes the dialog, starts an AppInstallChecker task with
 * the shown ad's fields, then drops that ad from the owner's queue so the next show picks the
 * following one.
 */
package com.dev.diy.android.popup;

import android.content.Context;
import android.view.View;

import com.dev.diy.android.devutils.AppInstallChecker;

class PopupAdClickListener implements View.OnClickListener {
    final PopupAdTask owner;
    private final Context context;
    private final PopupAdTask item;

    /**
     * owner holds the dialog and the queue; item is the queued entry on screen, a PopupAdTask used
     * only as a data holder.
     */
    PopupAdClickListener(final PopupAdTask owner, final Context context, final PopupAdTask item) {
        this.owner = owner;
        this.context = context;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        owner.dialog.dismiss();
        AppInstallChecker checker = new AppInstallChecker(context,
                item.getLogo(), item.getTitle(), item.getRecommend(),
                item.getDownloadUrl(), item.getPackageName(),
                item.getAppId());
        checker.execute(new Void[0]);
        owner.removeCurrentItem();
    }
}
