/*
 * RecyclerView that removes its adapter each time it is detached from a window, recycling the
 * views it shows; once reattached it stays empty until an adapter is set on it again.
 */
package com.mivorio.dev614087.app1008759;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(final Context context) {
		super(context);
	}

	public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Remove the adapter, recycling its existing views
		swapAdapter(null, true);
	}

}
