/*
 * Fetches a batch of mini text ads and shows them rotating in a ViewFlipper inside a
 * caller-supplied LinearLayout. As an AsyncTask, doInBackground posts the request and stores the
 * raw reply in response; onPostExecute then adds the flipper to the container and starts
 * ResponseParser on a new thread. ResponseParser reads response and sends each built row through
 * FlipperHandler, which adds it to the flipper. The helpers read the package-private fields
 * context, flipper, container, textColor and backgroundColor directly, so these are the state
 * shared across the package.
 */
package com.dev.diy.android.miniad;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.dev.diy.android.anim.AnimationPresets;
import com.dev.diy.android.config.AppConfig;
import com.dev.diy.android.devlistener.VersionToastListener;
import com.dev.diy.android.devmain.DevInstance;
import com.dev.diy.android.devutils.NetUtils;

public class MiniAdFlipper extends AsyncTask {
    Context context;
    ViewFlipper flipper;
    LinearLayout container;
    private AnimationPresets presets = null;
    /**
     * Written by loadAds on the background thread and read by ResponseParser after onPostExecute;
     * the empty start value would be rejected by the parser's emptiness check.
     */
    String response = "";
    /**
     * Built during construction, so the handler binds to the constructing thread's Looper;
     * constructing this task on a thread without a Looper makes this line throw.
     */
    Handler handler = new FlipperHandler(this);
    /**
     * A single parser instance; each showAds call runs it on a fresh thread.
     */
    private Runnable parseTask = new ResponseParser(this);
    /**
     * ResponseParser reads both when it builds each row; setBackgroundColor changes only the
     * flipper and container, so rows keep the backgroundColor set in the constructor.
     */
    int textColor, backgroundColor;
    private int animationType;
    /**
     * Sent as "offset=N" in the request; the constructor clamps negatives to 0.
     */
    private int offset;

    @Override
    protected Object doInBackground(Object... params) {
        // loadAds always yields true, so onPostExecute always gets Boolean.TRUE.
        return loadAds();
    }

    public void setTextColor(int textColor) {
        // Only rows built after this call pick up the new color.
        this.textColor = textColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        flipper.setBackgroundColor(backgroundColor);
        // container is the parent passed to the constructor and may be null; setVisibility below
        // has no such check.
        if (container != null) {
            container.setBackgroundColor(backgroundColor);
        }
    }

    public void setVisibility(int viewVisible) {
        container.setVisibility(viewVisible);
    }

    /**
     * Configures the flipper but does not attach it; attaching happens in showAds and again in
     * FlipperHandler. A negative offset such as -5 is stored as 0.
     */
    public MiniAdFlipper(Context context, int offset, int animationType,
            LinearLayout parent, final int backgroundColor, final int textColor) {
        this.context = context;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        if (offset < 0) {
            offset = 0;
        }
        this.offset = offset;
        presets = AnimationPresets.getInstance();
        container = parent;
        flipper = new ViewFlipper(context);
        flipper.setBackgroundColor(backgroundColor);
        // The click listener reads flipper and context back from this object when a row is tapped.
        flipper.setOnClickListener(new FlipperClickListener(this));

        flipper.setOnLongClickListener(new VersionToastListener(context));
        flipper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Each ad stays on screen for 10000 ms, i.e. 10 seconds, before flipping.
        flipper.setFlipInterval(10000);
        this.animationType = animationType;
        // 0 selects the default preset pair, 1 the alternate, 2 the platform fade in and fade out,
        // 3 the extra pair; any other value, e.g. 7, falls back to the default pair.
        switch (animationType) {
            case 0:
                flipper.setInAnimation(presets.defaultInAnimation);
                flipper.setOutAnimation(presets.defaultOutAnimation);
                break;
            case 1:
                flipper.setInAnimation(presets.alternateInAnimation);
                flipper.setOutAnimation(presets.alternateOutAnimation);
                break;
            case 2:
                flipper.setInAnimation(AnimationUtils.loadAnimation(context,
                        android.R.anim.fade_in));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(context,
                        android.R.anim.fade_out));
                break;
            case 3:
                flipper.setInAnimation(presets.extraInAnimation);
                flipper.setOutAnimation(presets.extraOutAnimation);
                break;
            default:
                flipper.setInAnimation(presets.defaultInAnimation);
                flipper.setOutAnimation(presets.defaultOutAnimation);
        }
        // Started with no children; FlipperHandler calls startFlipping again after adding each
        // row.
        flipper.startFlipping();
    }

    /**
     * Runs off the UI thread. The request string is the selected endpoint, then the mini ad path, then
     * "offset=N&", then the common params. It always returns true, so the result never reflects
     * whether the post worked.
     */
    protected Boolean loadAds(Void... params) {
        StringBuilder contentBuilder = new StringBuilder(
                String.valueOf(new NetUtils().selectEndpointUrl(DevInstance.DEVUID)));
        contentBuilder.append(new NetUtils().getMiniAdUrl());
        contentBuilder.append("offset=").append(offset).append("&")
                .append(AppConfig.commonParams);
        String content = contentBuilder.toString();
        // The reply is stored unchecked; ResponseParser rejects "Null", blank text and a status
        // other than 1.
        response = NetUtils.postForm(context, content, null, null);
        return true;
    }

    public void setAnimationType(int animationType) {
        this.animationType = animationType;
        // Same mapping as the constructor's switch; keep both in step when adding a type.
        switch (animationType) {
            case 0:
                flipper.setInAnimation(presets.defaultInAnimation);
                flipper.setOutAnimation(presets.defaultOutAnimation);
                break;
            case 1:
                flipper.setInAnimation(presets.alternateInAnimation);
                flipper.setOutAnimation(presets.alternateOutAnimation);
                break;
            case 2:
                flipper.setInAnimation(AnimationUtils.loadAnimation(context,
                        android.R.anim.fade_in));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(context,
                        android.R.anim.fade_out));
                break;
            case 3:
                flipper.setInAnimation(presets.extraInAnimation);
                flipper.setOutAnimation(presets.extraOutAnimation);
                break;
            default:
                flipper.setInAnimation(presets.defaultInAnimation);
                flipper.setOutAnimation(presets.defaultOutAnimation);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // The cast holds because doInBackground returns loadAds' Boolean.
        showAds((Boolean) result);

    }

    protected void showAds(Boolean exist) {
        if (exist) {
            // ResponseParser parses JSON and loads icons through DrawableLoader; running it on a
            // new thread keeps that work off the UI thread that onPostExecute runs on.
            new Thread(parseTask).start();
            container.addView(flipper);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

}
