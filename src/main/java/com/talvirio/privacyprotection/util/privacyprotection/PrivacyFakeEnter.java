/*
 * Process-wide registry that passes an open-or-closed flag from onChange to each registered
 * listener, in registration order.
 */
package com.talvirio.privacyprotection.util.privacyprotection;

import android.content.Context;

import java.util.ArrayList;

/**
 * 引用了观察者模式
 */
public class PrivacyFakeEnter {

	public interface PrivacyChangeListener{
		public void onPrivacyChangeListener(boolean isOpen);
	}
	
	private static PrivacyFakeEnter mInstance = null;
	public synchronized static PrivacyFakeEnter getInstance(Context context){
		if(mInstance == null){
			mInstance = new PrivacyFakeEnter(context);
		}
		return mInstance;
	}
	
	private ArrayList<PrivacyChangeListener> mListeners= new ArrayList<PrivacyChangeListener>();
	private PrivacyFakeEnter(Context context){
		
	}
	
	public void addListener(PrivacyChangeListener listener){
		mListeners.add(listener);
	}
	
	public void removeListener(PrivacyChangeListener listener){
		mListeners.remove(listener);
	}
	
	/**
	 * Listeners must not add or remove listeners from inside the callback, because changing the
	 * list during this for-each loop throws ConcurrentModificationException.
	 */
	public void onChange(boolean isOpen){
		for (PrivacyChangeListener l : mListeners) {
			l.onPrivacyChangeListener(isOpen);
		}
	}
}
