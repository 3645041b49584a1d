/*
 * Stores Serializable objects in the app's default SharedPreferences: it Java-serializes the
 * object, Base64-encodes the bytes and saves the text under a key, and getObject reverses those
 * steps. All three methods share that one preferences file. Writes go through EditorCompat, which
 * prefers the asynchronous apply and falls back to commit.
 */
package com.jaltalor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 操作SharedPreferences的类
 */
public class PreferencesUtil {

	/**
	 * 以对象的形式提取数据
	 */
	public static Object getObject(Context context, String key) {
		SharedPreferences sPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		try {
			String objectVal = sPreferences.getString(key, "");
			// A missing key yields the empty default, so absent and empty values both return null;
			// a decode or deserialization failure also returns null.
			if (objectVal == null || objectVal.equals(""))
				return null;
			byte[] buffer = Base64
					.decode(objectVal.getBytes(), Base64.DEFAULT);
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			ObjectInputStream ois = new ObjectInputStream(bais);
			Object object = ois.readObject();
			bais.close();
			ois.close();
			return object;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 以对象形式保存数据
	 */
	public static void putObject(Context context, String key,
								 Serializable object) {
		SharedPreferences sPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Passing null deletes the key instead of storing anything.
		if (object == null) {
			EditorCompat.applyEditor(sPreferences.edit().remove(key));
			return;
		}
		ObjectOutputStream oos = null;
		ByteArrayOutputStream baos = null;
		String objectVal = null;
		try {
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(object);
			byte[] buffer = baos.toByteArray();
			objectVal = new String(Base64.encode(buffer, Base64.DEFAULT));
			baos.close();
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
			// If serialization fails, nothing is written and any previous value under the key
			// remains.
			return;
		}
		SharedPreferences.Editor editor = sPreferences.edit();
		editor.putString(key, objectVal);
		EditorCompat.applyEditor(editor);
	}

	public static void removeObject(Context context, String key) {
		// Removes from the default preferences that getObject and putObject use.
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(key);
		EditorCompat.applyEditor(editor);
	}

	static class EditorCompat {
		/**
		 * Looked up once, when the class loads; it is null when Editor has no public apply method.
		 */
		private static final Method applyMethod = findApplyMethod();

		private static Method findApplyMethod() {
			try {
				Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
				return cls.getMethod("apply");
			} catch (NoSuchMethodException unused) {
				// fall through
			}
			return null;
		}

		/**
		 * Invokes apply when it was found and the call succeeds; if apply is missing or the
		 * reflective call throws, commit runs instead, so the edit is still written.
		 */
		public static void applyEditor(final SharedPreferences.Editor editor) {
			try {
				if (applyMethod != null) {
					applyMethod.invoke(editor);
					return;
				}
			} catch (IllegalArgumentException unused) {
				// fall through
			} catch (IllegalAccessException unused) {
				// fall through
			} catch (InvocationTargetException unused) {
				// fall through
			}
			editor.commit();
		}
	}
}
