/*
 * Loads the layout_fall_down layout animation onto a RecyclerView and schedules it to play on the
 * view's next layout pass. The returned object holds no state.
 */
package com.alrevex.enter.ui.meet;

import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import androidx.recyclerview.widget.RecyclerView;

import com.alrevex.enter.R;

public class RecyclerAnim {
    public static RecyclerAnim recyclerAnim(RecyclerView recyclerView) {
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(recyclerView.getContext(), R.anim.layout_fall_down);
        recyclerView.setLayoutAnimation(controller);
        recyclerView.scheduleLayoutAnimation();
        return new RecyclerAnim();
    }
}
