/*
 * Reflection helpers that load classes by name through a shared cache, create instances, read and
 * write fields, and invoke static or instance methods. Most failures are logged and turned into a
 * null result or an empty Instance. When THROW_EXCEPTIONS is true they are instead rethrown
 * wrapped in RuntimeException; getField and isClassExists are exceptions to this pattern. A
 * mismatch between the parameter-type and argument arrays throws RuntimeException regardless of
 * that switch. Instance wraps a created object so that methods can be called on it later.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Map;

public class MRGSReflection {
    /**
     * Package-private switch, false by default, that turns logged failures into RuntimeExceptions.
     */
    static boolean THROW_EXCEPTIONS = false;

    private MRGSReflection() {
    }

    /**
     * Uses the declared no-arg constructor made accessible, so non-public constructors work. On
     * failure it returns an Instance holding null.
     */
    public static Instance createDeclaredInstance(String path) {
        Instance instance = new Instance();
        try {
            Class<?> c = ReflectionCache.getClass(path);
            instance.createDeclared(c);
        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to create instance of class %s via reflection", path), e);
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(e);
            }
        }
        return instance;
    }

    @NonNull
    public static Instance createInstance(String path) {
        Instance instance = new Instance();
        try {
            Class<?> c = ReflectionCache.getClass(path);
            instance.create(c);
        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to create instance of class %s via reflection", path), e);
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(e);
            }
        }
        return instance;
    }

    /**
     * Matches by name(); for example, passing the MRGSModules class name and "GDPR" returns
     * MRGSModules.GDPR. It returns null when the class is not an enum or no constant matches.
     */
    public static Object getEnumValue(String className, String constantName) {
        Object result = null;

        try {
            Class<?> c = ReflectionCache.getClass(className);

            if (!c.isEnum()) {
                return result;
            }

            Enum<?>[] enums = (Enum<?>[]) c.getEnumConstants();

            for (Enum<?> enm : enums) {
                if (enm.name().equals(constantName)) {
                    return enm;
                }
            }
        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to get enum value %s.%s via reflection", className, constantName), e);
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(e);
            }
        }

        return result;
    }

    /**
     * getDeclaredField searches only the runtime class itself, not its superclasses. Any Throwable
     * is logged and yields null, ignoring THROW_EXCEPTIONS, and a wrong T surfaces as
     * ClassCastException at the caller.
     */
    public static <T> T getField(@NonNull Object instance, @NonNull String field) {
        T result = null;
        try {
            Class<?> clazz = instance.getClass();
            Field f = clazz.getDeclaredField(field);
            f.setAccessible(true);
            //noinspection unchecked
            result = (T) f.get(instance);
        } catch (Throwable e) {
            e.printStackTrace();
            MRGSLog.error(String.format("[REFLECTION] Fail get field %s.%s via reflection", instance.getClass()
                    .getName(), field), e);
        }

        return result;
    }

    public static Object getStaticField(String path, String staticFieldName) {
        Object result = null;

        try {
            Class<?> c = ReflectionCache.getClass(path);
            // getField finds only public fields, inherited ones included, and get(null) requires
            // the field to be static.
            Field field = c.getField(staticFieldName);
            result = field.get(null);
        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to get static field %s.%s via reflection", path, staticFieldName), e);
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(e);
            }
        }

        return result;
    }

    /**
     * The no-arg convenience overloads pass empty type and value arrays to the full versions.
     */
    public static Object invokeDynamicMethod(Object instance, String methodName) {
        Class<?>[] paramTypes = new Class[]{};
        Object[] paramValues = new Object[0];

        return invokeDynamicMethod(instance, methodName, paramTypes, paramValues);
    }

    static void invokeStaticMethod(String className, String methodName) {
        Class<?>[] paramTypes = new Class[]{};
        Object[] paramValues = new Object[0];

        invokeStaticMethod(className, methodName, paramTypes, paramValues);
    }

    public static Object invokeStaticMethodWithResult(String path, String methodName) {
        Class<?>[] paramTypes = new Class[]{};
        Object[] paramValues = new Object[0];

        return invokeStaticMethodWithResult(path, methodName, paramTypes, paramValues);
    }

    /**
     * Only ClassNotFoundException is caught; other loading errors propagate. A successful check
     * also fills the cache.
     */
    public static boolean isClassExists(String path) {
        boolean res = false;

        try {
            ReflectionCache.getClass(path);
            res = true;
        } catch (ClassNotFoundException ignored) {
        }

        return res;
    }

    public static void setStaticField(String path, String staticFieldName, Object value) {
        try {
            Class<?> c = ReflectionCache.getClass(path);
            Field field = c.getField(staticFieldName);
            field.set(null, value);
        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to set static field %s.%s via reflection", path, staticFieldName), e);
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * A null paramValues skips the count check and is passed to Method.invoke as no arguments. For
     * example, 2 types with 1 value throws "Number of passed types (2) does not match number of
     * passed arguments (1)".
     */
    public static Object invokeDynamicMethod(Object instance, String methodName, Class[] paramTypes, Object... paramValues) {
        if ((paramValues == null) || (paramValues.length == paramTypes.length)) {
            try {
                Class<?> c = instance.getClass();
                // getMethod resolves only public methods, including inherited ones, with exact
                // parameter types.
                Method method = c.getMethod(methodName, paramTypes);
                return method.invoke(instance, paramValues);
            } catch (Exception e) {
                MRGSLog.error(String.format("[REFLECTION] Fail to invoke dynamic method %s.%s via reflection", instance.getClass()
                        .getName(), methodName), e);
                if (THROW_EXCEPTIONS) {
                    throw new RuntimeException(e);
                }
            }
        } else {
            throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)", paramTypes.length, paramValues.length));
        }
        // Null is returned both on a logged failure and when the method itself returns null or
        // void.
        return null;
    }

    public static void invokeStaticMethod(String className, String methodName, Class<?>[] paramTypes, Object... paramValues) {
        // Checked before the try block so the mismatch is never swallowed by the catch below.
        if ((paramValues != null) && (paramValues.length != paramTypes.length)) {
            throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)", paramTypes.length, paramValues.length));
        }

        try {
            Class<?> c = ReflectionCache.getClass(className);
            Method method = c.getMethod(methodName, paramTypes);
            method.invoke(null, paramValues);
        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to invoke static method %s.%s via reflection", className, methodName), e);
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(e);
            }
        }
    }

    public static Object invokeStaticMethodWithResult(String path, String methodName, Class<?>[] paramTypes, Object... paramValues) {
        if ((paramValues != null) && (paramValues.length != paramTypes.length)) {
            throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)", paramTypes.length, paramValues.length));
        }

        try {
            Class<?> c = ReflectionCache.getClass(path);
            Method method = c.getMethod(methodName, paramTypes);
            return method.invoke(null, paramValues);
        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to invoke static method %s.%s via reflection", path, methodName), e);
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    public static Instance createInstance(String path, Class<?>[] constructorParamTypes, Object... constructorParams) {
        Instance instance = new Instance();
        try {
            Class<?> c = ReflectionCache.getClass(path);
            instance.create(c, constructorParamTypes, constructorParams);
        } catch (Exception e) {
            MRGSLog.error(String.format("[REFLECTION] Fail to create instance of class %s via reflection", path), e);
            if (THROW_EXCEPTIONS) {
                throw new RuntimeException(e);
            }
        }
        return instance;
    }

    static class ReflectionCache {

        /**
         * Check and put are separate calls, so concurrent misses may each call Class.forName
         * before one put overwrites the other.
         */
        private static final Map<String, Class> CLASS_CACHE = new Hashtable<>();

        static Class<?> getClass(String path) throws ClassNotFoundException {
            if (CLASS_CACHE.containsKey(path)) {
                return CLASS_CACHE.get(path);
            } else {
                // Class.forName initialises the class, so its static initialisers run on the first
                // lookup of each path.
                Class c = Class.forName(path);
                CLASS_CACHE.put(path, c);
                return c;
            }
        }
    }

    /**
     * A holder whose object stays null when creation failed; callers must check
     * getOriginalInstance before use.
     */
    public static class Instance {
        private Object mInstance;

        Instance() {
            mInstance = null;
        }

        /**
         * Needs a public constructor whose parameter types exactly match constructorParamTypes.
         */
        private void create(Class<?> myClass, Class<?>[] constructorParamTypes, Object... constructorParams) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
            Constructor<?> constructor = myClass.getConstructor(constructorParamTypes);
            mInstance = constructor.newInstance(constructorParams);
        }

        private void create(Class<?> myClass) throws IllegalAccessException, InstantiationException {
            mInstance = myClass.newInstance();
        }

        private void createDeclared(Class<?> myClass) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Constructor<?> constructor = myClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            mInstance = constructor.newInstance();
        }

        public Object getOriginalInstance() {
            return mInstance;
        }

        Object invokeMethod(String methodName) {
            Class<?>[] paramTypes = new Class[]{};
            Object[] paramValues = new Object[0];
            return invokeMethod(methodName, paramTypes, paramValues);
        }

        /**
         * When the wrapped object is null, this logs and returns null without throwing, even if
         * THROW_EXCEPTIONS is true.
         */
        public Object invokeMethod(String methodName, Class<?>[] paramTypes, Object... paramValues) {
            if ((paramValues == null) || (paramValues.length == paramTypes.length)) {
                if (mInstance == null) {
                    MRGSLog.error(String.format("[REFLECTION] Cannot call dynamic method %s on null-object", methodName));
                    return null;
                }
                try {
                    Class<?> c = mInstance.getClass();
                    Method method = c.getMethod(methodName, paramTypes);
                    return method.invoke(mInstance, paramValues);
                } catch (Exception e) {
                    MRGSLog.error(String.format("[REFLECTION] Fail to invoke dynamic method %s.%s via reflection", mInstance.getClass().getName(), methodName), e);
                    if (THROW_EXCEPTIONS) {
                        throw new RuntimeException(e);
                    }
                }
            } else {
                throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)", paramTypes.length, paramValues.length));
            }
            return null;
        }

        /**
         * Wraps an already existing object so invokeMethod can be used on it.
         */
        Instance(Object instance) {
            mInstance = instance;
        }
    }
}
