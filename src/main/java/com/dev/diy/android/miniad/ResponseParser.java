/*
 * Turns the stored mini ad reply into one tappable row per ad and hands each row to the handler's
 * thread. It runs on a plain thread started by MiniAdFlipper.showAds, checks the reply and its
 * status, then reads a map of ads keyed by number from "data". Each ad becomes a LinearLayout
 * holding a centered single-line TextView with a scaled icon, tagged with an AdItem for
 * FlipperClickListener and sent to FlipperHandler as a message with what 200. Any failure ends the
 * loop and is only logged, so rows already sent stay in the flipper.
 */
package com.dev.diy.android.miniad;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dev.diy.android.model.AdItem;
import com.dev.diy.android.devutils.DevLog;
import com.dev.diy.android.devutils.DrawableLoader;

import org.json.JSONObject;

class ResponseParser implements Runnable {
    final MiniAdFlipper owner;

    ResponseParser(final MiniAdFlipper owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            DevLog.logDebug("GEMini", "content:" + owner.response);
            // A literal "Null", blank text or null all end in the catch below, which only logs.
            if (owner.response.equals("Null")
                    || owner.response.trim().length() <= 0
                    || owner.response == null) {
                throw new Exception("服务器返回内容为空 content>" + owner.response);
            }
            JSONObject jObj = new JSONObject(owner.response);
            // getInt throws when "status" is missing; only status 1 goes on to build rows.
            int status = jObj.getInt("status");
            DevLog.logDebug("GEMini", "status:" + status);
            if (status != 1) {
                throw new Exception("当前mini广告已经下载过 status > " + status);
            }
            int widthPixel = owner.context.getResources().getDisplayMetrics().widthPixels;
            int heightPixel = owner.context.getResources().getDisplayMetrics().heightPixels;
            DevLog.logDebug("GEMini",
                    "widthPixel=" + widthPixel + "\theightPixel=" + heightPixel);
            // Text scale relative to a 480px baseline on the shorter screen side
            float sysScaleWidth;
            // For example, a 720x1280 portrait screen gives 720 / 480 = 1.5, and a 1920x1080
            // landscape screen gives 1080 / 480 = 2.25.
            if (widthPixel < heightPixel) {
                sysScaleWidth = widthPixel / 480F;
            } else {
                sysScaleWidth = heightPixel / 480F;
            }
            DevLog.logDebug("GEMini", "sysScaleWidth=" + sysScaleWidth);

            // "data" is read as a string and parsed again; it holds one entry per ad under the
            // keys "1" to len.
            JSONObject dataJson = new JSONObject(jObj.getString("data"));
            int len = dataJson.length();

            TextView[] textView = new TextView[len];
            LinearLayout[] layout = new LinearLayout[len];

            // Keys are looked up as i + 1, so with keys 1, 2 and 4 the lookup of "3" throws after
            // two rows have already been sent.
            for (int i = 0; i < len; i++) {
                JSONObject item = new JSONObject(
                        dataJson.getString(String.valueOf(i + 1)));
                String title = item.getString("title");
                int appid = item.getInt("appid");
                String logo = item.getString("logo");
                int linktype = item.getInt("linktype");
                String download = item.getString("download");
                String recommend = item.getString("recommend");
                Bitmap bitmapIcon = DrawableLoader.getInstance().loadBitmap(
                        null, null, logo);
                String packagename = item.getString("packagename");

                LinearLayout linearLayout = new LinearLayout(owner.context);

                // Each row is as wide as the screen in pixels, whatever the orientation.
                linearLayout.setLayoutParams(new ViewGroup.LayoutParams(widthPixel,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                textView[i] = new TextView(owner.context);
                // With scale 1.5 the text size is 21; scales at or below 1 keep 14, so small
                // screens never get smaller text.
                if (sysScaleWidth > 1) {
                    textView[i].setTextSize(14F * sysScaleWidth);
                } else {
                    textView[i].setTextSize(14F);
                }
                textView[i].setBackgroundColor(owner.backgroundColor);
                textView[i].setTextColor(owner.textColor);
                textView[i].setGravity(Gravity.CENTER);
                // FlipperClickListener reads this tag back to open the ad when the row is on
                // screen.
                linearLayout.setTag(new AdItem(appid, linktype,
                        download, title, recommend, bitmapIcon, packagename));

                Drawable drawableIcon = DrawableLoader
                        .getInstance()
                        .loadDrawable(null, title, logo);
                // The icon is scaled to 40 by 40 in the units DrawableLoader uses, then placed
                // left of the text.
                Drawable scaledDrawable = DrawableLoader
                        .getInstance().scaleDrawable(
                                owner.context,
                                drawableIcon, 40, 40);
                textView[i].setCompoundDrawablesWithIntrinsicBounds(
                        scaledDrawable, null, null, null);
                // The leading space keeps the text from touching the icon.
                textView[i].setText(" " + recommend);
                textView[i].setSingleLine(true);
                linearLayout.setGravity(Gravity.CENTER);
                linearLayout.addView(textView[i]);

                layout[i] = linearLayout;
                // Views are only built here, never attached; FlipperHandler adds the row on its
                // own thread.
                Message msg = new Message();
                msg.what = 200;
                msg.obj = layout[i];
                owner.handler.sendMessage(msg);
            }
        } catch (Exception e) {
            DevLog.logDebug("GEMini", "analysisJsonException > " + e);
        }
    }
}
