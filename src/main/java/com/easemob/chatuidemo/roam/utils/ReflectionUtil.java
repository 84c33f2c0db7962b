package com.easemob.chatuidemo.roam.utils;

import java.lang.reflect.Field;

/**
 * Writes a field that has no setter, looking it up in the object's class and its superclasses.
 */
public class ReflectionUtil {

	public static void setField(Object target, String name, Object value)
			throws NoSuchFieldException, IllegalAccessException {
		Class<?> type = target.getClass();
		while (type != null) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				field.set(target, value);
				return;
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
			}
		}
		throw new NoSuchFieldException(name);
	}
}
