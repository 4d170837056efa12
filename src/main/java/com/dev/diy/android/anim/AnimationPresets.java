package com.dev.diy.android.anim;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * MiniAdFlipper 的切换动画：上推、左推、下推
 */
public class AnimationPresets {
    private static AnimationPresets instance = null;
    public Animation defaultInAnimation = slide(0, 0, 1, 0);
    public Animation defaultOutAnimation = slide(0, 0, 0, -1);
    public Animation alternateInAnimation = slide(1, 0, 0, 0);
    public Animation alternateOutAnimation = slide(0, -1, 0, 0);
    public Animation extraInAnimation = slide(0, 0, -1, 0);
    public Animation extraOutAnimation = slide(0, 0, 0, 1);

    private AnimationPresets() {
    }

    public static AnimationPresets getInstance() {
        if (instance == null) {
            instance = new AnimationPresets();
        }
        return instance;
    }

    // 位移以自身宽高为单位
    private static Animation slide(float fromX, float toX, float fromY, float toY) {
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX,
                Animation.RELATIVE_TO_SELF, toX, Animation.RELATIVE_TO_SELF, fromY,
                Animation.RELATIVE_TO_SELF, toY);
        anim.setDuration(500);
        return anim;
    }
}
