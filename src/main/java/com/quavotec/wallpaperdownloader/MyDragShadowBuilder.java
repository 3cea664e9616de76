package com.quavotec.wallpaperdownloader;

import android.annotation.SuppressLint;
import android.view.View;

/**
 * The shadow of a dragged image: the dragged view itself.
 */
@SuppressLint("NewApi")
public class MyDragShadowBuilder extends View.DragShadowBuilder {

	public MyDragShadowBuilder(View v) {
		super(v);
	}
}
