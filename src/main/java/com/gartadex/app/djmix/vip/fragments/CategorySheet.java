/*
 * Bottom sheet offering eight category rows. bindViews tags each row with a Category built from a
 * label string and a numeric id: -1 for the all row and 1 to 7 for the rest. It also makes the
 * sheet the row's click handler. A tap dismisses the sheet and passes that row's tagged Category
 * to the listener given by setListener. Without a listener, taps are ignored and the sheet stays
 * open.
 */
package com.gartadex.app.djmix.vip.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.gartadex.app.djmix.vip.models.Category;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.music.app.dj.nonstop.R;

public class CategorySheet extends BottomSheetDialogFragment implements View.OnClickListener{
    /**
     * Set only through setListener. It is a plain field, so a sheet rebuilt by the system through
     * the no-argument constructor starts without one.
     */
    private OnCategorySelectedListener listener;

    private View allButton;
    private View nonstopButton;
    private View vietMixButton;
    private View houseButton;
    private View chinaMixButton;
    private View danceButton;
    private View producerButton;
    private View dubstepButton;

    public CategorySheet() {
        // The callback is created but never attached to a behavior.
        new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    dismiss();
                }
            }

            @Override
            public void onSlide(View view, float v) {

            }
        };
    }


    /**
     * Must run on the inflated view before it is returned, since onClick reads the Category back
     * from each row's tag; the ids set here are exactly what the listener receives.
     */
    private void bindViews(View v) {
        allButton = v.findViewById(R.id.rlAll);
        allButton.setTag(new Category(getContext(), R.string.lbl_drop_down_newest, -1));
        allButton.setOnClickListener(this);

        chinaMixButton = v.findViewById(R.id.rlChinaMix);
        chinaMixButton.setTag(new Category(getContext(), R.string.lbl_cate_china_mix, 4));
        chinaMixButton.setOnClickListener(this);

        danceButton = v.findViewById(R.id.rlDance);
        danceButton.setTag(new Category(getContext(), R.string.lbl_cate_dace_trance, 5));
        danceButton.setOnClickListener(this);

        dubstepButton = v.findViewById(R.id.rlDubstep);
        dubstepButton.setTag(new Category(getContext(), R.string.lbl_cate_dubstep, 7));
        dubstepButton.setOnClickListener(this);

        // The rlElectro row carries the house label and id 3.
        houseButton = v.findViewById(R.id.rlElectro);
        houseButton.setTag(new Category(getContext(), R.string.lbl_cate_house, 3));
        houseButton.setOnClickListener(this);

        nonstopButton = v.findViewById(R.id.rlNonstop);
        nonstopButton.setTag(new Category(getContext(), R.string.lbl_cate_nonstop, 1));
        nonstopButton.setOnClickListener(this);

        vietMixButton = v.findViewById(R.id.rlNonstopVietMix);
        vietMixButton.setTag(new Category(getContext(), R.string.lbl_cate_nonstop_viet_mix, 2));
        vietMixButton.setOnClickListener(this);

        producerButton = v.findViewById(R.id.rlProducer);
        producerButton.setTag(new Category(getContext(), R.string.lbl_cate_producer, 6));
        producerButton.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {

        // Checked before dismiss, so with no listener the tap neither closes the sheet nor reports
        // anything.
        if(listener == null) {
            return;
        }

        // Each case dismisses first and then reports that row's tag; a view id not listed here has
        // no effect.
        switch (v.getId()) {
            case R.id.rlAll:
                dismiss();
                listener.onCategorySelected((Category)allButton.getTag());
                break;
            case R.id.rlChinaMix:
                dismiss();
                listener.onCategorySelected((Category)chinaMixButton.getTag());
                break;
            case R.id.rlDance:
                dismiss();
                listener.onCategorySelected((Category)danceButton.getTag());
                break;
            case R.id.rlDubstep:
                dismiss();
                listener.onCategorySelected((Category)dubstepButton.getTag());
                break;
            case R.id.rlElectro:
                dismiss();
                listener.onCategorySelected((Category)houseButton.getTag());
                break;
            case R.id.rlNonstop:
                dismiss();
                listener.onCategorySelected((Category)nonstopButton.getTag());
                break;
            case R.id.rlNonstopVietMix:
                dismiss();
                listener.onCategorySelected((Category)vietMixButton.getTag());
                break;
            case R.id.rlProducer:
                dismiss();
                listener.onCategorySelected((Category)producerButton.getTag());
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Not attached to the container here; the dialog fragment adds the returned view itself.
        View v = inflater.inflate(R.layout.include_bottom_sheet_category, container, false);
        bindViews(v);

        return v;
    }

    /**
     * Call before the user can tap a row; a later call replaces the earlier listener.
     */
    public void setListener(OnCategorySelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Called once per tapped row, after the sheet has been asked to dismiss.
     */
    public interface OnCategorySelectedListener {
        void onCategorySelected(Category c);
    }

}
