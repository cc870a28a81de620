package com.talvirio.privacyprotection.model;

import android.content.Context;

/**
 * Process-wide holder for one notification callback; a second setListener call replaces the first.
 */
public class NotificationModel {

    private static NotificationModel mInstance = null;

    private NotificationListener mListener;

    private NotificationModel(Context context) {
    }


    /**
     * Synchronized lazy creation; the context argument is ignored after construction.
     */
    public static synchronized NotificationModel getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NotificationModel(context);
        }
        return mInstance;
    }

    /**
     * 设置监听事件
     *
     * @param listener
     */
    public void setListener(NotificationListener listener) {
        mListener = listener;
    }

    /**
     * 取消监听
     *
     * @param listener
     */
    public void removeListener(NotificationListener listener) {
        // Clears the listener only if it is the one passed in, so a newer owner's listener stays.
        if (mListener == listener)
            mListener = null;
    }

    /**
     * 通知监听者
     */
    public void onChange(int id) {
        // The id is forwarded unchanged, and nothing happens without a listener.
        if(mListener != null){
            mListener.onNotificationListener(id);
        }
    }

    /**
     * 通知监听事件
     */
    public interface NotificationListener {
        void onNotificationListener(int id);
    }
}
