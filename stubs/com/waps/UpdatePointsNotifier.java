/*
 * Stand-in for the WAPS offer-wall SDK's callback, which no registry serves: the points service
 * answers a balance query or a spend through it.
 */
package com.waps;

public interface UpdatePointsNotifier {
    void getUpdatePoints(String currencyName, int points);

    void getUpdatePointsFailed(String error);
}
