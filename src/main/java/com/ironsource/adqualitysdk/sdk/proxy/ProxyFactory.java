/*
 * Builds dynamic proxies that wrap a target object, let a callback observe each call, and then
 * forward the call to the target. createProxy makes a proxy that implements the requested
 * interface plus ProxyMarker, and isProxy recognises such proxies through that marker.
 * ProxyHandler.invoke first checks for the one method name it answers itself by returning the
 * wrapped target. Otherwise it runs the callback and then delegates to the target, and a callback
 * failure is logged without stopping delegation. Log texts and that special name are produced at
 * runtime by decode from a static char table.
 */
package com.ironsource.adqualitysdk.sdk.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public final class ProxyFactory {
    /**
     * Has no return value, so it can observe a call but cannot supply its result.
     */
    public interface ProxyCallback {
        void intercept(Object proxy, Method method, Object[] args);
    }

    /**
     * Uses the current thread's context class loader. clazz must be an interface, because
     * Proxy.newProxyInstance accepts only interfaces. target may be null.
     */
    public static Object createProxy(Class<?> clazz, Object target, ProxyCallback callback) {
        return Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[]{clazz,
                ProxyMarker.class}, new ProxyHandler(target, callback));
    }

    public static boolean isProxy(Object o) {
        // Both checks are needed, because a plain class that implements ProxyMarker is not a proxy
        // class; null gives false.
        return o != null && Proxy.isProxyClass(o.getClass()) && o instanceof ProxyMarker;
    }

    static final class ProxyHandler implements InvocationHandler {
        /**
         * Shared by every decode call and read only while holding DecodeState.lock.
         */
        private static char[] cipherChars = {};
        private Object target;
        private ProxyCallback callback;

        ProxyHandler(Object target, ProxyCallback callback) {
            this.target = target;
            this.callback = callback;
        }

        @Override
        public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // The special method skips both the callback and the target; if resolving it fails,
            // the error is logged and null is returned.
            if (isHandled(method)) {
                try {
                    return resolveResult(method);
                } catch (Throwable th) {
                    Logger.log(decode("", true, new int[]{}).intern(),
                            decode("", true, new int[]{}).intern() + method.getName(), th, true);
                    return null;
                }
            }
            try {
                // The callback runs before the target. If it throws, the log records the target's
                // toString, or a fallback text when there is no target, plus the method name, and
                // the call then carries on.
                this.callback.intercept(proxy, method, args);
            } catch (Throwable th) {
                Logger.log(decode("", true, new int[]{}).intern(),
                        decode("", true, new int[]{}).intern() + (this.target != null ? this.target.toString()
                                : decode("", false, new int[]{}).intern())
                                + decode("", true, new int[]{}).intern() + method.getName(), th, true);
            }
            if (this.target != null) {
                try {
                    return method.invoke(this.target, args);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflective wrapper so the caller sees the target's own
                    // exception, just as with a direct call.
                    throw e.getTargetException();
                }
            }
            // With no target, methods declared on Object run on the handler itself, with proxy
            // arguments swapped for their handlers; every other method returns null.
            return Object.class.equals(method.getDeclaringClass()) ? method.invoke(this, unwrapProxyArgs(args)) : null;
        }

        /**
         * Replaces each proxy element with its InvocationHandler and keeps the other elements. A
         * null array is returned as is. A null element makes getClass throw, which is caught and
         * logged, so the original array is returned.
         */
        private static Object[] unwrapProxyArgs(Object[] objects) {
            if (objects != null) {
                try {
                    List<Object> unwrapped = new ArrayList<>();
                    for (Object arg : objects) {
                        if (Proxy.isProxyClass(arg.getClass())) {
                            unwrapped.add(Proxy.getInvocationHandler(arg));
                        } else {
                            unwrapped.add(arg);
                        }
                    }
                    return unwrapped.toArray();
                } catch (Throwable th) {
                    Logger.log(decode("", true, new int[]{}).intern(),
                            decode("", false, new int[]{}).intern(), th, true);
                }
            }
            return objects;
        }

        private static boolean isHandled(Method method) {
            // The hash code is a quick filter and the equals check confirms the name, since
            // different names can share a hash.
            switch (method.getName().hashCode()) {
                case 1622498214:
                    if (method.getName().equals(decode("", false, new int[]{}).intern())) {
                        return true;
                    }
                default:
                    break;
            }
            return false;
        }

        /**
         * Uses the same two-step name match; only the special name yields the wrapped target, and
         * a null method or any other name gives null.
         */
        private Object resolveResult(Method method) {
            if (method != null) {
                switch (method.getName().hashCode()) {
                    case 1622498214:
                        if (method.getName().equals(decode("", false, new int[]{}).intern())) {
                            return getTarget();
                        }
                    default:
                        break;
                }
            }
            return null;
        }

        private Object getTarget() {
            return this.target;
        }

        // Decodes an obfuscated string out of the cipher table using the given mask and parameters.
        private static String decode(String mask, boolean reverse, int[] params) {
            try {
                byte[] maskBytes = mask != null ? mask.getBytes("") : null;
                String result;
                // The lock serialises decoding, because DecodeState.index is one static loop
                // counter shared by all callers and concurrent runs would corrupt each other's
                // loops.
                synchronized (DecodeState.lock) {
                    // params holds, in order: the offset and length within cipherChars, a value
                    // subtracted from every char, and a left-rotation count.
                    int offset = params[0];
                    int length = params[1];
                    int shift = params[2];
                    int rotation = params[3];
                    char[] chars = new char[length];
                    System.arraycopy(cipherChars, offset, chars, 0, length);
                    if (maskBytes != null) {
                        char[] decoded = new char[length];
                        DecodeState.index = 0;
                        char previous = '\0';
                        // Each output char is its input doubled, plus 1 where the mask byte is 1,
                        // minus the previous output char. For example, inputs 50 and 60 with mask
                        // 0,1 give 100 and then 121 - 100 = 21.
                        while (DecodeState.index < length) {
                            if (maskBytes[DecodeState.index] == 1) {
                                decoded[DecodeState.index] = (char) ((chars[DecodeState.index] << 1) + 1 - previous);
                            } else {
                                decoded[DecodeState.index] = (char) ((chars[DecodeState.index] << 1) - previous);
                            }
                            previous = decoded[DecodeState.index];
                            DecodeState.index++;
                        }
                        chars = decoded;
                    }
                    // Rotates left by rotation: with rotation 2, "abcde" becomes "cdeab", as the
                    // copy's first two chars move to the end.
                    if (rotation > 0) {
                        char[] copy = new char[length];
                        System.arraycopy(chars, 0, copy, 0, length);
                        int tail = length - rotation;
                        System.arraycopy(copy, 0, chars, tail, rotation);
                        System.arraycopy(copy, rotation, chars, 0, tail);
                    }
                    if (reverse) {
                        char[] reversed = new char[length];
                        DecodeState.index = 0;
                        while (DecodeState.index < length) {
                            reversed[DecodeState.index] = chars[length - DecodeState.index - 1];
                            DecodeState.index++;
                        }
                        chars = reversed;
                    }
                    // Subtracts the shift from every char; for example, a shift of 3 turns 'd'
                    // into 'a'.
                    if (shift > 0) {
                        DecodeState.index = 0;
                        while (DecodeState.index < length) {
                            chars[DecodeState.index] = (char) (chars[DecodeState.index] - params[2]);
                            DecodeState.index++;
                        }
                    }
                    result = new String(chars);
                }
                return result;
            } catch (Throwable t) {
                throw rethrow(t);
            }
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
