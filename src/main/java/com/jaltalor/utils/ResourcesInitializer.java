/*
 * Fills static resource-id fields and static string fields at startup by name lookup. For each
 * public nested class of TR, every field receives the id that getIdentifier finds in the app
 * package, or else the value of the same-named field in the app's own R class. Then each public
 * TivicloudString field receives the text of the string resource named "tivic_" plus the field
 * name. Single missing items are logged and skipped.
 */
package com.jaltalor.utils;

import android.content.Context;
import android.content.res.Resources;

import java.lang.reflect.Field;
import java.util.HashMap;

public final class ResourcesInitializer {

	/**
	 * Returns 0 when no resource matches; getIdentifier takes the name, type and package in that
	 * order.
	 */
	public static int getResourceId(Resources resources, String packageName,
			String type, String name) {
		return resources.getIdentifier(name, type, packageName);
	}

	public static void initResources(Context context) {
		Resources resources = context.getResources();
		String packageName = context.getApplicationInfo().packageName;

		try {
			Class<?>[] classes = TR.class.getClasses();
			HashMap<String, Class<?>> rClassMap = null;
			Class<?> rclassString = null;
			for (Class<?> rclass : classes) {
				// The text after '$' in the binary name is the type, so "pkg.R$drawable" gives
				// "drawable".
				String type = rclass.getName().split("\\$")[1];
				if (type.equals("string"))
					rclassString = rclass;

				Field[] fields = rclass.getFields();
				for (Field field : fields) {
					if (!field.isSynthetic()
							&& !field.getName().equals("serialVersionUID")) {
						try {
							int id = getResourceId(resources, packageName,
									type, field.getName());
							if (id != 0) { // 如果"R"的资源
								Debug.d("ResourcesUtil",
										"init field " + field.getName() + " = "
												+ id + " , from " + id);
							} else { // 否则从应用的R类读取

								// The app's R classes are loaded only when a name is not found
								// through getIdentifier, and at most once while loading succeeds.
								if (rClassMap == null)
									rClassMap = loadRClassMap(context);
								Class<?> rClass = rClassMap.get(type);
								Debug.d("ResourcesUtil", "init field "
										+ field.getName() + " = " + id
										+ " , from " + type);
								id = rClass.getField(field.getName()).getInt(null);

								Debug.d("ResourcesUtil", "init field "
										+ field.getName() + " = " + id
										+ " , from " + type + " finish");
							}

							// The target field must be static and non-final; otherwise set throws,
							// and the field is logged as not found.
							field.set(null, id);
						} catch (Exception e) {
							Debug.w("ResourcesUtil", "res tivic_"
									+ field.getName() + " not found");
							Debug.w(e);
						}
					}
				}
			}

			// 读取字符串资源后直接赋值给TivicloudString中类型为String的静态字段
			Field[] fields = TivicloudString.class.getFields();
			for (Field field : fields) {
				try {
					if (!field.isSynthetic()
							&& !field.getName().equals("serialVersionUID")) {
						// Reads the "tivic_"-prefixed id from the string class found in the first
						// loop; if no such class was found, rclassString is null and each field
						// falls into the catch below.
						Field f = rclassString.getField("tivic_" + field.getName());
						int tivicId = f.getInt(null);
						Debug.d("ResourcesUtil",
								" init field " + field.getName() + " = "
										+ resources.getString(tivicId)
										+ " , from "
										+ resources.getString(tivicId));
						field.set(null, resources.getString(tivicId));
					}
				} catch (Exception e) {
					Debug.w("ResourcesUtil", "string tivic_" + field.getName()
							+ " not found");
					Debug.w(e);
				}
			}

		} catch (Exception e) {
			// Failures outside the per-field handlers stop initialization with a RuntimeException
			// that names the package.
			Debug.w("ResourcesUtil", " init res error：");
			Debug.w(e);

			throw new RuntimeException("TivicloudPlatform Init Failed : Cannot find R class of Context : "+context.getApplicationInfo().packageName);
		}
	}

	/**
	 * Maps each nested class of <package>.R by its type suffix, and returns null if that class
	 * cannot be loaded.
	 */
	private static HashMap<String, Class<?>> loadRClassMap(Context context) {
		Class<?> rClass;
		try {
			String packageName = context.getApplicationInfo().packageName;
			rClass = Class.forName(packageName + ".R");
		} catch (ClassNotFoundException e) {
			Debug.w("ResourcesUtil", "ClassNotFoundException");
			Debug.w(e);
			return null;
		}
		Class<?>[] classes = rClass.getClasses();
		HashMap<String, Class<?>> map = new HashMap<String, Class<?>>();
		for (int i = 0; i < classes.length; i++) {
			Class<?> rclass = classes[i];
			String type = rclass.getName().split("\\$")[1];
			map.put(type, rclass);
		}
		return map;
	}
}
