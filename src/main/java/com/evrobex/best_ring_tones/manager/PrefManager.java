/*
 * Opens the private SharedPreferences file named after the app's package and keeps that handle in
 * a final field.
 */
package com.evrobex.best_ring_tones.manager;

import android.content.Context;
import android.content.SharedPreferences;

/** Holds the app's SharedPreferences. */
public class PrefManager {
    private final SharedPreferences pref;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }
}
