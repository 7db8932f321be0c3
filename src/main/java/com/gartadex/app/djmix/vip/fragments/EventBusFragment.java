/*
 * Registers the fragment with the default EventBus on start and unregisters it on stop, so
 * subscriber methods in subclasses receive events only while the fragment is started.
 */
package com.gartadex.app.djmix.vip.fragments;

import androidx.fragment.app.Fragment;

/**
 * Event Bus fragment */
public class EventBusFragment extends Fragment {
    @Override
    public void onStart() {
        super.onStart();
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
