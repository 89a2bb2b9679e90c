/*
 * Callbacks for a SlideActivity part being set visible or gone.
 */
package com.daltetix.components;

import com.daltetix.activities.SlideActivity;

public interface SlideActivityEvents{
	public void onSlideActivityPartSetVisible(SlideActivity activity);
	public void onSlideActivityPartSetGone(SlideActivity activity);
}
