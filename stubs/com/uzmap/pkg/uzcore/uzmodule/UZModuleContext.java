/*
 * Stand-in for the APICloud engine's UZModuleContext: one JavaScript call, made of its params and
 * the host's callback. success hands the callback the answer's JSON text as it is at that moment.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import java.util.function.Consumer;

import org.json.JSONObject;

public class UZModuleContext {
	private final JSONObject params;
	private final Consumer<String> callback;

	public UZModuleContext(JSONObject params, Consumer<String> callback) {
		this.params = params;
		this.callback = callback;
	}

	public JSONObject get() {
		return params;
	}

	/**
	 * Ignores delete, which in APICloud removes the callback after this answer.
	 */
	public void success(JSONObject ret, boolean delete) {
		callback.accept(ret.toString());
	}
}
