/*
 * Shared, stateless listener that marks every long click as handled and does nothing else.
 */
package com.ixsania.view.view;

import android.view.View;

final class NoOpLongClickListener implements View.OnLongClickListener {
    public static final NoOpLongClickListener instance = new NoOpLongClickListener();

    @Override
    public final boolean onLongClick(View it) {
        return true;
    }
}
