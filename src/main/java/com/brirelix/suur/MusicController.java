/*
 * A MediaController subclass whose hide override only calls the parent, so its behavior is
 * unchanged.
 */
package com.brirelix.suur;

import android.content.Context;
import android.widget.MediaController;

public class MusicController extends MediaController {

	public MusicController(Context c) {
		super(c);
	}

	@Override
	public void hide() {
		super.hide();
	}
}
