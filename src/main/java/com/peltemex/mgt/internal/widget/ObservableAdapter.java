/*
 * Declares one removeObserver hook; NearbyStrangersListAdapter implements it with an empty body.
 */
package com.peltemex.mgt.internal.widget;

public interface ObservableAdapter {
    public void removeObserver();
}
