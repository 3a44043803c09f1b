package com.quavovia.mesh;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String settings kept in SharedPreferences; an unset key reads as "".
 */
public class Store {
	private final SharedPreferences prefs;

	public Store(Context ctx) {
		prefs = ctx.getSharedPreferences("store", Context.MODE_PRIVATE);
	}

	public String get(String key) {
		return prefs.getString(key, "");
	}

	public void set(String key, String value) {
		// commit() writes synchronously, so the value is stored by the time set returns.
		prefs.edit().putString(key, value).commit();
	}

	/**
	 * Changes made through this editor take effect only after the caller calls apply() or commit()
	 * on it.
	 */
	public SharedPreferences.Editor getEditor() {
		return prefs.edit();
	}

	public String getName() {
		return get("name");
	}

	public String getProfile() {
		return get("profile");
	}

	/**
	 * Time of the newest message seen in the chat with pid, 0 when never opened.
	 */
	public long getLastSeen(String pid) {
		String s = get("seen_" + pid);
		// An unset key reads as "" and gives 0. Any other non-numeric value throws
		// NumberFormatException.
		return s.length() == 0 ? 0 : Long.parseLong(s);
	}

	public void markChatSeen(String pid, long ts) {
		set("seen_" + pid, String.valueOf(ts));
	}
}
