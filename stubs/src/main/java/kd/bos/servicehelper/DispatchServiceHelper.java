/* Stand-in for the Kingdee Cosmic platform: micro-service dispatch; IBA's own services through its ServiceFactory, the others' through RemoteServices. */
package kd.bos.servicehelper;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.dataentity.TypesContainer;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.standin.RemoteServices;

public final class DispatchServiceHelper {

    private static final String IBA_SERVICE_FACTORY = "kd.macc.iba.servicehelper.ServiceFactory";

    private DispatchServiceHelper() {
    }

    /**
     * The service object lives in this JVM and is called by reflection with the caller's own
     * argument objects, rather than going through the platform's service dispatch.
     */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object impl;
        if ("macc".equals(cloud) && "iba".equals(app)) {
            // The parts are not on stubs' compile path: ServiceFactory is reached by name, as the host does.
            impl = invoke(ibaServiceFactory(), "getService", new Object[] {service});
        } else {
            impl = RemoteServices.lookup(cloud, app, service);
        }
        return invoke(impl, method, args == null ? new Object[0] : args);
    }

    /**
     * Only services registered in RemoteServices under the BOS cloud can be reached, and any other
     * name fails in lookup with a KDException.
     */
    public static Object invokeBOSService(String app, String service, String method, Object... args) {
        return invoke(RemoteServices.lookup(RemoteServices.BOS, app, service), method, args == null ? new Object[0] : args);
    }

    private static Object ibaServiceFactory() {
        try {
            return TypesContainer.getType(IBA_SERVICE_FACTORY);
        } catch (ClassNotFoundException e) {
            throw new KDException(e, new ErrorCode("bos.service.notFound", "%s is not deployed."), IBA_SERVICE_FACTORY);
        }
    }

    /** Calls the public method of that name and argument count on target (a Class for a static method). */
    private static Object invoke(Object target, String name, Object[] args) {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Method method = findMethod(type, name, args);
        try {
            if (!Modifier.isPublic(method.getDeclaringClass().getModifiers())) {
                method.setAccessible(true);
            }
            return method.invoke(target instanceof Class ? null : target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new KDException(cause, new ErrorCode("", String.valueOf(cause)));
        } catch (IllegalAccessException e) {
            throw new KDException(e, new ErrorCode("", String.valueOf(e)));
        }
    }

    private static Method findMethod(Class<?> type, String name, Object[] args) {
        Method byCount = null;
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
                continue;
            }
            if (accepts(method.getParameterTypes(), args)) {
                return method;
            }
            byCount = method;
        }
        if (byCount == null) {
            throw new KDException(new ErrorCode("bos.service.methodNotFound", "No method %s with %s arguments on %s."),
                    name, args.length, type.getName());
        }
        return byCount;
    }

    private static boolean accepts(Class<?>[] parameterTypes, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            Class<?> parameterType = parameterTypes[i].isPrimitive() ? boxed(parameterTypes[i]) : parameterTypes[i];
            if (args[i] == null ? parameterTypes[i].isPrimitive() : !parameterType.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> boxed(Class<?> primitive) {
        return MethodType.methodType(primitive).wrap().returnType();
    }
}
