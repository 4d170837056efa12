/*
 * Plays two roles: as an AsyncTask it fetches popup ads and queues them in items, and each queued
 * ad is itself a PopupAdTask used only to hold an id, texts, image and logo. show takes the head
 * of the queue and builds a dialog with the ad image and a close button. Both click listeners
 * dismiss the dialog and call removeCurrentItem, so the head of the queue is the ad on screen.
 * Items are added on the background thread and read and removed on the UI thread, hence the
 * synchronized list.
 */
package com.dev.diy.android.popup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dev.diy.android.config.AppConfig;
import com.dev.diy.android.devmain.DevInstance;
import com.dev.diy.android.devutils.DrawableLoader;
import com.dev.diy.android.devutils.NetUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class PopupAdTask extends AsyncTask {
    private Context context;
    private int appId;
    private String title;
    private String downloadUrl;
    private String recommend;
    private String packageName;

    /**
     * A queued entry gets one image and one logo; getImage and getLogo read index 0 and throw
     * IndexOutOfBoundsException when nothing was added.
     */
    private List<Bitmap> images;
    private List<Bitmap> logos;
    private int counter;
    private String placeholder;
    /**
     * Set by attachPopup and read by both listeners and by PopupAdManager.dismiss; null until the
     * first dialog is shown.
     */
    Dialog dialog;
    /**
     * Only the fetching task fills this queue; data-holder entries keep an empty list.
     */
    private List<PopupAdTask> items;

    public PopupAdTask(Context context) {
        this.context = context;
        this.appId = 0;
        this.counter = 0;
        this.title = null;
        this.downloadUrl = null;
        this.placeholder = null;
        this.images = new ArrayList<Bitmap>();
        this.logos = new ArrayList<Bitmap>();
        this.packageName = null;
        this.recommend = null;
        // Synchronized because parseResponse adds from doInBackground while show and the listeners
        // read and remove on the UI thread.
        this.items = Collections.synchronizedList(new ArrayList<PopupAdTask>());
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public int getAppId() {
        return appId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setRecommend(String recommend) {
        this.recommend = recommend;
    }

    public String getRecommend() {
        return recommend;
    }

    public void addImage(String imageUrl) {
        // Called from parseResponse, so any loading DrawableLoader does for the URL happens on the
        // background thread.
        this.images.add(DrawableLoader.getInstance().loadBitmap(null, null,
                imageUrl));
    }

    public Bitmap getImage() {
        return images.get(0);
    }

    public void addLogo(String logoUrl) {
        this.logos.add(DrawableLoader.getInstance().loadBitmap(null, null,
                logoUrl));
    }

    public Bitmap getLogo() {
        return logos.get(0);
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getCount() {
        // Number of fetched ads not yet closed, tapped or dropped for lacking an image.
        return items.size();
    }

    /**
     * Runs off the UI thread. The request string is the selected endpoint, then the popup ad path, then
     * the common params.
     */
    protected Boolean fetchAds(Void... params) {
        StringBuilder contentBuilder = new StringBuilder(
                String.valueOf(new NetUtils().selectEndpointUrl(DevInstance.DEVUID)));
        contentBuilder.append(new NetUtils().getPopupAdUrl()).append(AppConfig.commonParams);
        String content = contentBuilder.toString();
        String response = NetUtils.postForm(this.context,
                content, null, null);
        // The result reaches onPostExecute and then handleResult, which does nothing, so callers
        // learn of the fetch only through getCount.
        return parseResponse(response);
    }

    private boolean parseResponse(String response) {
        boolean result = true;
        try {
            // A literal "Null", blank text or null all end in the catch, giving false.
            if (response.equals("Null")
                    || (response == null || response.trim().length() <= 0)) {
                throw new Exception(
                        "\u670D\u52A1\u5668\u8FD4\u56DE\u7684\u5B57\u7B26\u4E32\u4E3A\u7A7A >content:"
                                + response);
            }
            JSONObject jObj = new JSONObject(response);
            int status = jObj.getInt("status");
            if (status != 1) {
                throw new Exception(
                        "\u670D\u52A1\u5668\u8FD4\u56DE\u7684\u72B6\u6001\u7801\u9519\u8BEF >status:"
                                + status);
            }
            JSONObject dataJson = new JSONObject(jObj.getString("data"));
            int len = dataJson.length();

            // Keys run from "1" to len; a missing key throws and ends the loop, leaving entries
            // already added in the queue.
            for (int i = 1; i <= len; i++) {
                JSONObject item = new JSONObject(dataJson.getString(String
                        .valueOf(i)));
                // Each entry is a new PopupAdTask that is never executed; its constructor starts
                // no fetch.
                PopupAdTask ad = new PopupAdTask(context);
                ad.setAppId(item.getInt("appid"));
                ad.setTitle(item.getString("title"));
                ad.setDownloadUrl(item.getString("download"));
                ad.setPackageName(item.getString("packagename"));
                String appimage = item.getString("appimage");
                ad.addImage(appimage);
                String logo = item.getString("logo");
                ad.addLogo(logo);
                String recommend = item.getString("recommend");
                ad.setRecommend(recommend);
                items.add(ad);
            }
        } catch (Exception inner) {
            // Any failure returns false, but ads queued before it stay queued.
            result = false;
            inner.printStackTrace();
        }
        return result;
    }

    public void show(Context activity) {
        attachPopup(activity);
    }

    protected void updateProgress(Void... progress) {
        super.onProgressUpdate(progress);
    }

    protected void handleResult(Boolean result) {

    }

    /**
     * Used by both listeners and by attachPopup; on an empty queue it does nothing.
     */
    final void removeCurrentItem() {
        if (items != null && items.size() > 0) {
            items.remove(0);
        }
    }

    private void attachPopup(Context context) {
        DrawableLoader dawableLoader = DrawableLoader.getInstance();
        // With an empty queue nothing is built and dialog keeps its previous value.
        if (items.size() > 0) {
            PopupAdTask ad = items.get(0);
            Bitmap bitmapImage = ad.getImage();

            RelativeLayout container = new RelativeLayout(context);
            // The dialog content takes the image's pixel width, e.g. 600 for a 600-pixel image; a
            // null image falls back to wrap content.
            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
                    bitmapImage != null ? bitmapImage.getWidth() : RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageBitmap(bitmapImage);
            container.addView(imageView, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

            ImageView closeButton = new ImageView(context);
            closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The close icon is loaded by file name using this task's context, not the activity
            // passed in.
            Bitmap bitmapClose = dawableLoader.loadBitmap(
                    this.context, "ge_close_pop.png", null);
            closeButton.setImageBitmap(bitmapClose);
            // 10 dp of left and bottom padding enlarge the close button's tap area and set it off
            // from the image edge.
            closeButton.setPadding(dawableLoader.dipToPx(context, 10), 0, 0,
                    dawableLoader.dipToPx(context, 10));
            RelativeLayout.LayoutParams layoutParamsCloseButton = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Without a vertical rule RelativeLayout keeps the button at the top, so it sits in
            // the top-right corner.
            layoutParamsCloseButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            container.addView(closeButton, layoutParamsCloseButton);

            if (bitmapImage != null) {
                // The dialog style is looked up by name at runtime through NetUtils.getResourceId.
                dialog = new Dialog(
                        context,
                        NetUtils
                                .getResourceId(context, "style", "dialogstyle"));
                dialog.addContentView(container, containerParams);
                dialog
                        .setCanceledOnTouchOutside(false);

                dialog.show();
            } else {
                // An ad without an image is dropped without showing anything, so the next show
                // tries the following ad.
                removeCurrentItem();
            }
            // Listeners are attached to the views even when no dialog was shown; they get this
            // task so they act on its current dialog and queue.
            imageView.setOnClickListener(new PopupAdClickListener(this, context, ad));
            closeButton.setOnClickListener(new PopupCloseListener(this));
        }
    }

    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((Boolean) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        updateProgress((Void[]) values);
    }

    @Override
    protected Object doInBackground(Object... params) {
        // The fetch result is a Boolean that onPostExecute casts back.
        return fetchAds();
    }

    public Dialog getDialog() {
        return dialog;
    }
}
