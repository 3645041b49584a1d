/*
 * Keeps order ids in a private SharedPreferences file named ORDER, under keys the caller chooses.
 * initPreferences must run first, once EngineController holds a context, because every other
 * method uses orderPrefs.
 */
package com.jaltalor.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaltalor.engine.controller.EngineController;

public class OrderStore {
    private static SharedPreferences orderPrefs;
    private static SharedPreferences productIdPrefs;

    public static String getOrderId(String key) {
        // An absent key returns this fixed marker string instead of null.
        return orderPrefs.getString(key, "sevenga_order_id_is_blank");
    }

    public static void initPreferences() {
        orderPrefs = EngineController.getInstance().getContext()
                .getSharedPreferences("ORDER", Context.MODE_PRIVATE);
        productIdPrefs = EngineController.getInstance().getContext()
                .getSharedPreferences("PRODUCTID", Context.MODE_PRIVATE);
    }

    public static void saveOrderId(String orderId, String key) {
        SharedPreferences.Editor editor = orderPrefs.edit();
        editor.putString(key, orderId);
        // commit writes the change synchronously before returning.
        editor.commit();
    }

    public static void removeOrderId(String key) {
        SharedPreferences.Editor editor = orderPrefs.edit();
        editor.remove(key);
        editor.commit();
    }
}
