/*
 * Builds one list row's view tree in code and keeps references to the parts AppListAdapter fills
 * in on each bind. The root holds a horizontal row with the icon and a text column. The column's
 * first line puts the title left of the action button, and its second line holds the subtitle. A
 * thin white strip below the row separates entries, and storing the holder as the root's tag lets
 * recycled rows skip this construction.
 */
package com.dev.diy.android.devfun;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

class ViewHolder {
    /**
     * Supplies the shared DrawableLoader, so buildView must set resourceLoader before any row is
     * created.
     */
    final DevFuns activity;
    /**
     * Returned to the ListView as the row view and carries this holder as its tag.
     */
    RelativeLayout root;
    /**
     * Receives the row click listener and the pressed-state background.
     */
    LinearLayout row;
    ImageView icon;
    TextView titleView;
    TextView subtitleView;
    Button actionButton;

    public ViewHolder(DevFuns devfuns, Context context) {
        activity = devfuns;
        root = null;
        row = null;
        // gap is reused for the row margins and the button's right margin; buttonPadding pads all
        // four sides of the button.
        int gap = activity.resourceLoader.dipToPx(context, 5);
        int buttonPadding = activity.resourceLoader.dipToPx(context, 10);
        root = new RelativeLayout(context);
        root.setId(90905);
        // ListView expects its children's layout params to be AbsListView.LayoutParams.
        root.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 
                AbsListView.LayoutParams.WRAP_CONTENT));
        row = new LinearLayout(context);
        // The separator's BELOW rule refers to this id.
        row.setId(90906);
        row.setOrientation(LinearLayout.HORIZONTAL);
        Drawable itemRowBack = activity.resourceLoader.loadDrawable(context, "ge_list_bg_unpressed.9.png", null);
        Drawable itemRowBackPressed = activity.resourceLoader.loadDrawable(context, "ge_list_bg_pressed.9.png", null);
        row.setBackgroundDrawable(activity.resourceLoader.createStateListDrawable(itemRowBackPressed, itemRowBack));
        RelativeLayout.LayoutParams lp_row = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // There is no bottom margin because the separator added below the row fills that gap.
        lp_row.setMargins(gap, gap, gap, 0);
        root.addView(row, lp_row);

        icon = new ImageView(context);
        icon.setId(90907);
        icon.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        icon.setContentDescription("Sample Studio");
        LinearLayout.LayoutParams lp_icon = new LinearLayout.LayoutParams(activity.resourceLoader.dipToPx(context, 48), 
                activity.resourceLoader.dipToPx(context, 48));
        // Centered vertically so the 48 by 48 icon lines up with the two-line text column.
        lp_icon.gravity = Gravity.CENTER_VERTICAL;
        lp_icon.leftMargin = activity.resourceLoader.dipToPx(context, 8);
        row.addView(icon, lp_icon);

        LinearLayout textInfo = new LinearLayout(context);
        textInfo.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp_textInfo = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT, 
        		LinearLayout.LayoutParams.WRAP_CONTENT);
        lp_textInfo.leftMargin = activity.resourceLoader.dipToPx(context, 5);
        row.addView(textInfo, lp_textInfo);

        // Forms the first line of the text column; a RelativeLayout is used so the title can be
        // placed left of the button by id.
        RelativeLayout actionLayout = new RelativeLayout(context);
        actionLayout.setLayoutParams(new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT));
        textInfo.addView(actionLayout);

        actionButton = new Button(context);
        // The title's LEFT_OF rule refers to this id.
        actionButton.setId(90908);
        actionButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        actionButton.setTextColor(Color.BLACK);
        actionButton.setTextSize(15);
        RelativeLayout.LayoutParams lp_btn = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT,
        		RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp_btn.rightMargin = gap;
        lp_btn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        Drawable backStart = activity.resourceLoader.loadDrawable(context, "ge_down.png", null);
        Drawable backPressed = activity.resourceLoader.loadDrawable(context, "ge_down_pressed.png", null);
        actionButton.setBackgroundDrawable(activity.resourceLoader.createStateListDrawable(backPressed, backStart));
        actionLayout.addView(actionButton, lp_btn);

        titleView = new TextView(context);
        // A single line keeps long titles from wrapping under or pushing the button.
        titleView.setSingleLine(true);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(17);
        RelativeLayout.LayoutParams lp_title = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // ALIGN_PARENT_LEFT together with LEFT_OF the button keeps the title between the left edge
        // and the button.
        lp_title.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        lp_title.addRule(RelativeLayout.LEFT_OF, 90908);
        lp_title.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        actionLayout.addView(titleView, lp_title);

        subtitleView = new TextView(context);
        // Kept to one line like the title, so the recommendation text cannot grow the row.
        subtitleView.setSingleLine(true);
        subtitleView.setTextColor(Color.BLACK);
        subtitleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textInfo.addView(subtitleView);

        // A white strip drawn below the row by its id, inside the root, so it is recycled together
        // with the row.
        RelativeLayout split = new RelativeLayout(context);
        split.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams lp_split = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, activity.resourceLoader.dipToPx(context, 2));
        lp_split.addRule(RelativeLayout.BELOW, 90906);
        root.addView(split, lp_split);
    }
}
