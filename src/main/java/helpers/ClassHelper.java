/*
 * Static helpers that build an Intent for a screen class, or build an object by choosing a public
 * constructor at run time from the given arguments.
 */
package helpers;

import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Constructor;

/**
 * Screen intents and instances made by class.
 */
public final class ClassHelper {

    private ClassHelper() {
    }

    public static Intent createIntent(Context context, Class<?> cls) {
        return new Intent(context, cls);
    }

    /**
     * A new instance from the first public constructor whose parameters take the arguments (by
     * type; a null argument fits any object parameter).
     */
    public static Object newInstance(Class<?> cls, Object[] args) {
        // getConstructors has no defined order, so when several constructors fit, which one is
        // used is not fixed.
        for (Constructor<?> constructor : cls.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length != args.length) {
                continue;
            }
            boolean fits = true;
            for (int i = 0; i < types.length && fits; i++) {
                // A null can fill any non-primitive parameter; every other argument must be an
                // instance of its parameter type.
                fits = args[i] == null ? !types[i].isPrimitive() : types[i].isInstance(args[i]);
            }
            if (fits) {
                try {
                    return constructor.newInstance(args);
                } catch (ReflectiveOperationException e) {
                    // Failures inside the constructor, and access errors, are rethrown as an
                    // unchecked exception.
                    throw new IllegalStateException("Cannot make " + cls.getName(), e);
                }
            }
        }
        throw new IllegalArgumentException("No constructor of " + cls.getName() + " takes these arguments");
    }
}
