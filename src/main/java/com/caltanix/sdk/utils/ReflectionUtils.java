package com.caltanix.sdk.utils;

/**
 * Calls into modules that may not be built in, by name.
 */
public class ReflectionUtils {
    /**
     * Gets the singleton of className by its static getInstance(), then calls methodName on it.
     * Any failure (class or method missing, or the method throwing) is thrown to the caller.
     */
    public static Object invokeInstanceMethod(String className, String methodName, Class<?>[] types, Object[] args) throws Exception {
        Class<?> clazz = Class.forName(className);
        Object instance = clazz.getMethod("getInstance").invoke(null);
        return clazz.getMethod(methodName, types).invoke(instance, args);
    }
}
