/*
 * Stand-in for the APICloud engine's module base class: a module is created with the UZWebView
 * that loads it and takes the app's Context from it.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
	protected Context mContext;

	public UZModule(UZWebView webView) {
		mContext = webView.getContext();
	}
}
