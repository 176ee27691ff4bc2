/*
 * Callback pair reporting when something becomes empty or non-empty.
 */
package com.brateria.ui.util;

public interface EmptinessListener {
    void onEmpty();

    void onNonEmpty();
}
