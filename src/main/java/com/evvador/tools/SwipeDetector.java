package com.evvador.tools;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that remembers whether the last gesture on a list was a horizontal swipe and in
 * which direction. It never consumes the events, so the item click still fires and can ask it.
 */
public class SwipeDetector implements View.OnTouchListener {

    public enum Action {
        LR, // left to right
        RL, // right to left
        None
    }

    private static final int MIN_DISTANCE = 100;
    private float downX;
    private Action action = Action.None;

    public boolean horizontalSwipeDetected() {
        return action != Action.None;
    }

    public Action getAction() {
        return action;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                action = Action.None;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float deltaX = event.getX() - downX;
                if (Math.abs(deltaX) > MIN_DISTANCE) {
                    action = deltaX > 0 ? Action.LR : Action.RL;
                }
                break;
        }
        return false;
    }
}
