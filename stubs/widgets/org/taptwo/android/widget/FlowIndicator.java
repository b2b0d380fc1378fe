/*
 * Stand-in for the ViewFlow library's indicator type (org.taptwo.android.widget), which no
 * package registry serves. Written for this app from its callers.
 */
package org.taptwo.android.widget;

public interface FlowIndicator {

	/** Called by the ViewFlow when its adapter or its page changes. */
	void onSwitched(int position, int count);
}
