// Stand-in for Unity's player view: an empty view, as no engine or renderer runs here.
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
    }

    /** Unity stops its engine here; the stand-in has none, so it only drops its views. */
    public void quit() {
        removeAllViews();
    }
}
