/*
 * A plain holder whose itemView is the TrendSingleRow that TrendAdapter casts back.
 */
package com.gartadex.app.djmix.vip.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class TrendViewHolder extends RecyclerView.ViewHolder {
    public TrendViewHolder(View itemView) {
        super(itemView);
    }
}
