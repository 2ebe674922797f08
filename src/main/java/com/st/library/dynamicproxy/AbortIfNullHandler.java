/*
 * An invocation handler for a dynamic proxy that forwards calls to one target object, one call at
 * a time because invoke is synchronized. Before any call not named initialize, it scans the
 * target's declared fields by reflection and skips the call when any field marked AbortIfNull is
 * null. It unwraps exceptions thrown by the target, so callers see the original exception.
 */
package com.st.library.dynamicproxy;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Calls the target one call at a time; any call but initialize is skipped while a field
 * of the target marked {@link AbortIfNull} is null, and returns null, false or 0.
 */
public class AbortIfNullHandler implements InvocationHandler {

    private static final Logger logger = LogManager.getLogger("AbortIfNullHandler");

    private final Object target;

    public AbortIfNullHandler(Object target) {
        this.target = target;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (!"initialize".equals(method.getName())) {
            // Only the fields declared in the target's own class are checked, not inherited ones,
            // and setAccessible lets private fields be read.
            for (Field field : target.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                if (field.isAnnotationPresent(AbortIfNull.class) && (field.get(target) == null)) {
                    logger.debug(method.getName() + " skipped: " + field.getName() + " is null");
                    return defaultValue(method.getReturnType());
                }
            }
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // The exception thrown by the target is rethrown as its cause instead of the
            // reflection wrapper.
            throw e.getCause();
        }
    }

    /**
     * A primitive boolean or int return type cannot hold null, so those types get false and 0, and
     * any other type, void included, gets null.
     */
    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class) {
            return 0;
        }
        return null;
    }
}
