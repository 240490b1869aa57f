/*
 * A WebSocket list that calls one registered listener after each add or remove through its four
 * overridden methods, so the activity's device list can refresh when clients connect or leave.
 */
package com.evvador.multipos;

import java.util.ArrayList;

import org.java_websocket.WebSocket;

public class ListenerDevicesArrayList extends ArrayList<WebSocket> {

    public static final String TAG = "ListenerDevicesArrayList";

    /**
     * Single listener; setting a new one replaces the old, and null turns notification off.
     */
    private OnEventListener mOnEventListener;

    public interface OnEventListener {
        void onEvent();
    }

    public void setOnChangeListener(OnEventListener mOnEventListener) {
        this.mOnEventListener = mOnEventListener;
    }

    @Override
    public boolean add(WebSocket mt) {
        boolean t = super.add(mt);
        if (mOnEventListener != null) {
            mOnEventListener.onEvent();
        }
        return t;
    }

    @Override
    public void add(int index, WebSocket element) {
        super.add(index, element);
        if (mOnEventListener != null) {
            mOnEventListener.onEvent();
        }
    }

    @Override
    public WebSocket remove(int index) {
        WebSocket mt = super.remove(index);
        if (mOnEventListener != null) {
            mOnEventListener.onEvent();
        }
        return mt;
    }


    @Override
    public boolean remove(Object o) {
        // Notifies even when the object was absent and nothing changed; the listener runs on the
        // thread that changed the list.
        boolean t = super.remove(o);
        if (mOnEventListener != null) {
            mOnEventListener.onEvent();
        }
        return t;
    }


}
