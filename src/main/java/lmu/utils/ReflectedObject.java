package lmu.utils;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * A value read from a target object: through a getter lambda, or by calling a public method
 * without arguments, named as "name" or "name()".
 */
public class ReflectedObject<A> {
	static final HashMap<Class<?>, Class<?>> PRIMITIVE2BOXED = new HashMap<Class<?>, Class<?>>();
	static {
		Class<?>[][] pairs = { { int.class, Integer.class }, { long.class, Long.class }, { double.class, Double.class },
				{ float.class, Float.class }, { boolean.class, Boolean.class }, { char.class, Character.class },
				{ short.class, Short.class }, { byte.class, Byte.class } };
		for (Class<?>[] p : pairs) {
			PRIMITIVE2BOXED.put(p[0], p[1]);
		}
	}

	A target;
	String method;
	ObjectGetter.MapGetter<A, Object> getter;

	public ReflectedObject(String methodCall) {
		this(null, methodCall);
	}

	public ReflectedObject(A target, String methodName) {
		this.target = target;
		this.method = methodName.endsWith("()") ? methodName.substring(0, methodName.length() - 2) : methodName;
	}

	public ReflectedObject(ObjectGetter.MapGetter<A, Object> getter) {
		this.getter = getter;
	}

	/**
	 * The value for o; with a method, a null o means the target given at construction.
	 */
	public Object get(A o) {
		if (getter != null) {
			return getter.get(o);
		}
		Object t = o != null ? o : target;
		try {
			Method m = t.getClass().getMethod(method);
			m.setAccessible(true);
			return m.invoke(t);
		} catch (ReflectiveOperationException e) {
			throw new FRuntimeException("cannot call %s() on %s", e, method, t.getClass().getName());
		}
	}

	/**
	 * The boxed class of a primitive class, else null.
	 */
	public static Class getSimpleClass(Class c) {
		return PRIMITIVE2BOXED.get(c);
	}
}
