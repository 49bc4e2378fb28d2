/*
 * Pads a view so its content clears the system bars and cutouts while keeping a fixed side
 * padding. The insets are returned unconsumed, so child views still receive them.
 */
package app.overseer.util;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public final class WindowInsetsPadder implements View.OnApplyWindowInsetsListener {

	public final int sidePadding;

	public WindowInsetsPadder(int sidePadding) {
		this.sidePadding = sidePadding;
	}

	@Override
	public WindowInsets onApplyWindowInsets(View target, WindowInsets insets) {
		int top, bottom;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			Insets barsAndCutout = insets.getInsets(
					WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
			Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
			top = barsAndCutout.top;
			// On API 30 and later the bottom takes the larger of the bar height and the keyboard
			// height, so an open keyboard pushes content up. Older versions use only the system
			// window insets.
			bottom = Math.max(barsAndCutout.bottom, keyboard.bottom);
		} else {
			top = insets.getSystemWindowInsetTop();
			bottom = insets.getSystemWindowInsetBottom();
		}
		target.setPadding(sidePadding, top, sidePadding, bottom);
		return insets;
	}
}
