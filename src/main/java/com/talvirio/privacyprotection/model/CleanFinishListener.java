package com.talvirio.privacyprotection.model;

import android.content.Context;

/**
 * Process-wide holder for a single clean-finished callback; setting a new listener replaces the
 * previous one.
 */
public class CleanFinishListener{

    private static CleanFinishListener mInstance = null;

    private onCleanFinishListener mListener;

    private CleanFinishListener(Context context) {
    }


    /**
     * Synchronized so concurrent first calls build only one instance; the context is neither
     * stored nor used.
     */
    public static synchronized CleanFinishListener getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CleanFinishListener(context);
        }
        return mInstance;
    }

    /**
     * 设置监听事件
     *
     * @param listener
     */
    public void setCleanFinishListener(onCleanFinishListener listener) {
        mListener = listener;
    }

    /**
     * 取消监听
     *
     * @param listener
     */
    public void removeListener(onCleanFinishListener listener) {
        // Clears the listener only if it is the one set, so a newer owner's listener stays.
        if (mListener == listener)
            mListener = null;
    }


    /**
     * 通知清理完成
     */
    public void onChange() {
        // Notifying with no listener set does nothing.
        if (mListener != null) {
            mListener.onCleanFinish();
        }
    }

    /**
     * 清理完成监听事件
     *
     */
    public interface onCleanFinishListener {
        void onCleanFinish();
    }
}
