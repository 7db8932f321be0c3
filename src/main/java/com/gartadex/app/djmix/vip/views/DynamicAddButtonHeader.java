/*
 * Builds a header from an inflated layout and lets callers append text buttons to its container at
 * run time. Each addButton overload wraps a label and a click listener in a HeaderButton, gives it
 * a right margin and records it in the buttons list. updateButtons reads the number currently
 * shown in selectedCountView and switches each flagged button between its enabled and disabled
 * styles, so callers must set that text before calling it. setSelectedCountBackground swaps the
 * count badge drawable depending on whether the count is below 10.
 */
package com.gartadex.app.djmix.vip.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.music.app.dj.nonstop.R;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Header with a row of text buttons added at run time. Buttons created with disableWhenEmpty true turn
 * grey and stop responding while the selected count is 0.
 */
public class DynamicAddButtonHeader extends RelativeLayout {

    /**
     * Parent for the run-time buttons. Every addButton overload appends to it, and
     * setContainerVisible shows or hides all of them at once.
     */
    private LinearLayout buttonContainer;
    public TextView playlistCountView;
    public TextView selectedCountView;
    public TextView selectionView;

    /**
     * Holds each HeaderButton in the order it was added, matching the views appended to
     * buttonContainer. updateButtons walks this list to restyle them.
     */
    public ArrayList<HeaderButton> buttons;

    public DynamicAddButtonHeader(Context context) {
        super(context);
        initViews();
    }

    public DynamicAddButtonHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public DynamicAddButtonHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With attachToRoot true, the inflated views become children of this header, so the
        // findViewById calls below search them. All three constructors pass through this method.
        inflater.inflate(R.layout.dynamic_add_button_header_view, this, true);
        buttonContainer = findViewById(R.id.container);
        playlistCountView = findViewById(R.id.tvPlaylistCount);
        selectedCountView = findViewById(R.id.tvSelectedPlaylistCount);
        selectionView = findViewById(R.id.tvSelection);
        buttons = new ArrayList<>();
    }

    /**
     * Buttons from this overload keep disableWhenEmpty false, so updateButtons always enables
     * them.
     */
    public void addButton(String label, OnClickListener listener) {
        HeaderButton button = new HeaderButton(label, listener);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only a right margin of default_margin is set. Buttons are spaced apart, and the last one
        // also carries trailing space.
        buttonLayoutParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.default_margin), 0);
        buttonContainer.addView(button.textView, buttonLayoutParams);
        buttons.add(button);
    }

    public void addButton(int resourceId, OnClickListener listener) {
        addButton(getResources().getString(resourceId), listener);
    }

    public void addButton(int resourceId, OnClickListener listener, boolean disableWhenEmpty) {
        addButton(getResources().getString(resourceId), listener, disableWhenEmpty);
    }

    /**
     * With disableWhenEmpty true, updateButtons disables this button whenever the selected count is 0
     * or less. Otherwise updateButtons always enables it.
     */
    public void addButton(String label, OnClickListener listener, boolean disableWhenEmpty) {
        HeaderButton button = new HeaderButton(label, listener, disableWhenEmpty);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.default_margin), 0);
        buttonContainer.addView(button.textView, buttonLayoutParams);
        buttons.add(button);
    }

    /**
     * Chooses the badge drawable by size. For example, 9 gets circle_textview_background and 10
     * gets circle_textview_background2. Zero and negative counts take the first one.
     */
    public void setSelectedCountBackground(int selectedCount) {
        if (selectedCount < 10) {
            selectedCountView.setBackgroundResource(R.drawable.circle_textview_background);
        } else {
            selectedCountView.setBackgroundResource(R.drawable.circle_textview_background2);
        }
    }

    /**
     * Reads the count back from the displayed text, so it is only as current as the last setText.
     * Empty or non-numeric text throws NumberFormatException.
     */
    public int getSelectedCount() {
        return Integer.parseInt(selectedCountView.getText().toString());
    }

    public void setContainerVisible(int visibility) {
        buttonContainer.setVisibility(visibility);
    }

    /**
     * Call this after selectedCountView's text changes. The count is parsed from that text for
     * each flagged button: "0" disables them and "3" enables them.
     */
    public void updateButtons() {
        for (int i = 0; i < buttons.size(); i++) {
            if (buttons.get(i).disableWhenEmpty) {
                if (Integer.parseInt(selectedCountView.getText().toString()) > 0) {
                    buttons.get(i).enable();
                } else {
                    buttons.get(i).disable();
                }
            } else {
                buttons.get(i).enable();
            }
        }
    }

    /**
     * A non-static inner class, so it can reach the header's context and resources when it builds
     * and restyles its TextView.
     */
    private class HeaderButton {
        public TextView textView;
        public boolean disableWhenEmpty;

        public HeaderButton(String label, OnClickListener listener) {
            textView = new TextView(getContext());
            textView.setTypeface(TypefaceUtils.load(getResources().getAssets(), "fonts/OpenSans-Regular.ttf"));
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.dynamic_header_add_button_textview_color));
            textView.setText(label);
            textView.setBackgroundResource(R.drawable.dynamic_add_button_header_textview);
            textView.setLines(1);
            textView.setOnClickListener(listener);
        }

        public void disable() {
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.dynamic_header_add_button_disable_textview_color));
            textView.setBackgroundResource(R.drawable.dynamic_add_button_header_disable_textview);
            textView.setClickable(false);
        }

        /**
         * Restores the colour, background and clickability that disable changes. Any style added
         * to one of the two methods needs its counterpart in the other.
         */
        public void enable() {
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.dynamic_header_add_button_textview_color));
            textView.setBackgroundResource(R.drawable.dynamic_add_button_header_textview);
            textView.setClickable(true);
        }

        public HeaderButton(String label, OnClickListener listener, boolean disableWhenEmpty) {
            // Chains to the two-argument constructor first, so the TextView is fully styled before
            // the flag is stored.
            this(label, listener);
            this.disableWhenEmpty = disableWhenEmpty;
        }
    }
}
