/*
 * Thin wrappers over java.lang.reflect that load classes by name, create instances through the
 * no-argument or a chosen public constructor, and call public methods looked up by name and
 * parameter types. The other methods pass reflection exceptions on to the caller, while
 * classExists and methodExists catch the lookup failure, print it and return false.
 */
package com.obterex.sdk.utils;

import com.obterex.sdk.proguardkeep.Proguard;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 1.invoke 方法的使用
	View.performClick()方法的调用过程
	Class.forName("android.view.View");
	getMethod(String methodName, Class<?>... parameterTypes)得到View.performClick()方法
	invoke(Object obj, Object... args)
	obj 代表的是View 对象; args是参数
 */
public final class ReflectionUtils implements Proguard {

    public static boolean classExists(String className) {
        try{
            // Class.forName also initializes the class, so its static initializers run during this
            // check; forName returns a class or throws, so the comparison is always true.
            return Class.forName(className) != null;
        }catch(ClassNotFoundException e){
            e.printStackTrace();
            return false;
        }
    }

    public static Object createDefaultInstance(Class klass) throws IllegalAccessException, InstantiationException {
        // Needs an accessible no-argument constructor; Class.newInstance rethrows the
        // constructor's own exception unwrapped.
        return klass.newInstance();
    }

    public static Object createDefaultInstance(String className) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
        return createDefaultInstance(forName(className));
    }

    public static Object createInstance(String className, Class[] constructorParams, Object... params) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InstantiationException, InvocationTargetException {
        Class klass = Class.forName(className);
        // The constructor must be public and match constructorParams exactly by type.
        return klass.getConstructor(constructorParams).newInstance(params);
    }

    public static Class forName(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }

    public static Object invokeInstanceMethod(Object object, String methodName, Class[] parameterTypes, Object... params) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Looks up on the runtime class of object, which must be non-null, so public methods of a
        // subclass are found.
        return invokeMethod(object.getClass(), methodName,object, parameterTypes, params);
    }

    public static Object invokeStaticMethod(String className, String methodName, Class[] parameterTypes, Object... params) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Class klass = Class.forName(className);
        // With a null receiver, the method must be static or Method.invoke throws
        // NullPointerException.
        return invokeMethod(klass, methodName, null, parameterTypes, params);
    }

    private static Object invokeMethod(Class klass, String methodName, Object object, Class[] parameterTypes, Object... params) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // getMethod sees only public methods, inherited ones included.
        Method method = klass.getMethod(methodName, parameterTypes);
        return method.invoke(object, params);
    }

    public static Object invokeInstanceMethod(String className, String methodName, Class[] parameterTypes, Object... params) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        Class klass = Class.forName(className);
        // Each call builds a new instance with the no-argument constructor, so no state carries
        // over between calls.
        Object object = createDefaultInstance(className);//上面创建类的对象
        
        return invokeMethod(klass, methodName, object, parameterTypes, params);
    }

    public static boolean methodExists(String className, String methodName) {
        try{
            Class klass = Class.forName(className);
            // Only a public method with no parameters counts; if the name exists only with
            // parameters, this returns false.
            klass.getMethod(methodName);
            return true;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
