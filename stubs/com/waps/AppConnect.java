/*
 * Stand-in for the WAPS offer-wall points service, which no registry serves. The service is not
 * rebuilt: the balance starts at 0 and lives only in this process, spending past it fails, only a
 * test's own call to addPoints raises it, and showOffers opens nothing.
 */
package com.waps;

import android.content.Context;
import android.util.Log;

public class AppConnect {
    private static final String TAG = "AppConnect";
    private static final String CURRENCY = "points";
    private static AppConnect instance;
    private int mPoints = 0;

    public static synchronized AppConnect getInstance(Context context) {
        if (instance == null) {
            instance = new AppConnect();
        }
        return instance;
    }

    public void getPoints(UpdatePointsNotifier notifier) {
        notifier.getUpdatePoints(CURRENCY, mPoints);
    }

    public void spendPoints(int amount, UpdatePointsNotifier notifier) {
        if (amount > mPoints) {
            notifier.getUpdatePointsFailed("not enough " + CURRENCY);
            return;
        }
        mPoints -= amount;
        notifier.getUpdatePoints(CURRENCY, mPoints);
    }

    public void showOffers(Context context) {
        Log.d(TAG, "showOffers: the offer wall is not available");
    }

    /** For tests only: credits the balance. */
    public void addPoints(int amount) {
        mPoints += amount;
    }
}
