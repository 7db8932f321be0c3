/*
 * Pairs a server category number with its label. The label is resolved from a string resource
 * once, at construction, so a later language change does not update an existing Category.
 */
package com.gartadex.app.djmix.vip.models;

import android.content.Context;

/**
 * A track category: the server's category number (-1 for all) and its label in the current
 * language.
 */
public class Category {
    public int id;
    public String name;

    public Category(Context context, int labelRes, int id) {
        this.id = id;
        this.name = context.getString(labelRes);
    }
}
