/*
 * Single shared wrapper over one private SharedPreferences file, with typed getters and setters
 * for float, String, boolean and int values. A color list is stored as one String of decimal ints
 * joined by ";" and parsed back into a list on read.
 */
package org.privetro;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide wrapper around the private "org.privetro" preferences file. Only the first init
 * call creates it; later calls keep that instance.
 */
public class Prefs {

	private SharedPreferences sharedPreferences;
	/**
	 * Stays null until init is called, and getInstance returns it as it is.
	 */
	private static Prefs instance;

	public static Prefs getInstance() {
		return instance;
	}

	public static void init(Context context) {
		if (instance == null) {
			instance = new Prefs(context);
		}
	}

	private Prefs(Context context) {
		if (sharedPreferences == null) {
			sharedPreferences = context.getSharedPreferences("org.privetro", Context.MODE_PRIVATE);
		}
	}

	public void setValue(String key, float value) {
		// Each setter commits through apply(), which updates memory at once and writes to disk in
		// the background.
		sharedPreferences.edit().putFloat(key, value).apply();
	}

	public void setValue(String key, String value) {
		sharedPreferences.edit().putString(key, value).apply();
	}

	public void setValue(String key, boolean value) {
		sharedPreferences.edit().putBoolean(key, value).apply();
	}

	public void setValue(String key, int value) {
		sharedPreferences.edit().putInt(key, value).apply();
	}

	/**
	 * SharedPreferences typed getters throw ClassCastException when the key holds a value of
	 * another type.
	 */
	public String getValue(String key, String def) {
		return sharedPreferences.getString(key, def);
	}

	public int getValue(String key, int def) {
		return sharedPreferences.getInt(key, def);
	}

	public float getValue(String key, float def) {
		return sharedPreferences.getFloat(key, def);
	}

	public boolean getValue(String key, boolean def) {
		return sharedPreferences.getBoolean(key, def);
	}

	public void setColorList(List<Integer> colors) {
		// Example: [-16777216, 255] is stored as "-16777216;255". An empty list stores an empty
		// string, which getColorList reads back as an empty list.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < colors.size(); i++) {
			sb.append(colors.get(i).intValue());
			if (i+1 < colors.size()) {
				sb.append(";");
			}
		}
		setValue("PREF_COLORS_LIST", sb.toString());
	}

	public List<Integer> getColorList() {
		String value = getValue("PREF_COLORS_LIST", "");
		if (TextUtils.isEmpty(value)) {
			return new ArrayList<Integer>();
		} else {
			List<Integer> list = new ArrayList<Integer>();
			String[] parts = value.split(";");
			for (String part : parts) {
				// A part that is not a valid int makes parseInt throw NumberFormatException, which
				// propagates to the caller.
				list.add(Integer.parseInt(part));
			}
			return list;
		}
	}
}
