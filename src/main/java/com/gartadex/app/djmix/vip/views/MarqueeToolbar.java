package com.gartadex.app.djmix.vip.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.lang.reflect.Field;

/**
 * Toolbar whose title text scrolls as a marquee.
 */
public class MarqueeToolbar extends Toolbar {
    TextView titleView;
    boolean marqueeEnabled = false;

    public MarqueeToolbar(Context context) {
        super(context);
    }

    public MarqueeToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueeToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // The toolbar's title view is private, so it is read through reflection.
    private boolean enableMarquee() {
        try {
            Field field = Toolbar.class.getDeclaredField("mTitleTextView");
            field.setAccessible(true);
            titleView = (TextView) field.get(MarqueeToolbar.this);
            titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // -1 makes the marquee repeat without end.
            titleView.setMarqueeRepeatLimit(-1);
            return true;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // After any caught failure, marqueeEnabled stays false, so the next setTitle call tries
        // the lookup again.
        return false;
    }

    public void startMarquee() {
        if (titleView != null) {
            // A marquee scrolls only while its TextView is selected.
            titleView.setSelected(true);
        }
    }

    @Override
    public void setTitle(int resId) {
        // The superclass creates the title view on the first non-empty title, so the lookup
        // follows it.
        super.setTitle(resId);
        if (!marqueeEnabled) {
            marqueeEnabled = enableMarquee();
        }
        startMarquee();
    }
    @Override
    public void setTitle(CharSequence title) {
        // The superclass creates the title view on the first non-empty title, so the lookup
        // follows it.
        super.setTitle(title);
        if (!marqueeEnabled) {
            marqueeEnabled = enableMarquee();
        }
        startMarquee();
    }
}
