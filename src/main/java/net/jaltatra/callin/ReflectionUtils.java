package net.jaltatra.callin;

import java.lang.reflect.Method;

/**
 * Calls a method of an object by its name, private ones too.
 */
public class ReflectionUtils {

	public static Object invokeByInstance(Object target, String method) {
		return invokeByInstance(target, method, new Object[0]);
	}

	/**
	 * Calls the first method of the target's class or its superclasses named so whose parameters
	 * take the arguments. Gives its result, or null when the target is null or the call fails.
	 */
	public static Object invokeByInstance(Object target, String method, Object[] args) {
		if (target == null) {
			return null;
		}
		if (args == null) {
			args = new Object[0];
		}
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(method) && accepts(m.getParameterTypes(), args)) {
					try {
						m.setAccessible(true);
						return m.invoke(target, args);
					} catch (Exception e) {
						return null;
					}
				}
			}
		}
		return null;
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			Class<?> type = types[i];
			if (type.isPrimitive()) {
				if (args[i] == null || wrap(type) != args[i].getClass()) {
					return false;
				}
			} else if (args[i] != null && !type.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> wrap(Class<?> type) {
		if (type == boolean.class) return Boolean.class;
		if (type == int.class) return Integer.class;
		if (type == long.class) return Long.class;
		if (type == byte.class) return Byte.class;
		if (type == short.class) return Short.class;
		if (type == char.class) return Character.class;
		if (type == float.class) return Float.class;
		return Double.class;
	}
}
