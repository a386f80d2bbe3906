// Stand-in for the AndroidEventBus library's EventBus (org.simple.eventbus), with only the members
// this app calls.
package org.simple.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Delivers each posted event to every {@link Subscriber} method of the registered objects that
 * has the post's tag and a parameter the event fits. MAIN methods run on the main thread: at once
 * when the post comes from it, otherwise queued to it.
 */
public class EventBus {
    private static final EventBus sDefault = new EventBus();
    /**
     * Each registered object with its subscriber methods.
     */
    private final Map<Object, List<Method>> mSubscribers = new ConcurrentHashMap<>();

    private EventBus() {
    }

    public static EventBus getDefault() {
        return sDefault;
    }

    /**
     * Finds the subscriber methods of the object's class and its superclasses up to the
     * java and android ones.
     */
    public void register(Object subscriber) {
        List<Method> methods = new ArrayList<>();
        for (Class<?> c = subscriber.getClass(); c != null; c = c.getSuperclass()) {
            String name = c.getName();
            if (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.")) {
                break;
            }
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(Subscriber.class) && method.getParameterTypes().length == 1) {
                    method.setAccessible(true);
                    methods.add(method);
                }
            }
        }
        mSubscribers.put(subscriber, methods);
    }

    public void unregister(Object subscriber) {
        mSubscribers.remove(subscriber);
    }

    public void post(Object event, String tag) {
        for (Map.Entry<Object, List<Method>> entry : mSubscribers.entrySet()) {
            for (Method method : entry.getValue()) {
                Subscriber subscriber = method.getAnnotation(Subscriber.class);
                if (subscriber.tag().equals(tag) && method.getParameterTypes()[0].isInstance(event)) {
                    deliver(entry.getKey(), method, event);
                }
            }
        }
    }

    /**
     * Every mode is MAIN, so the method runs on the main thread.
     */
    private void deliver(final Object target, final Method method, final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invoke(target, method, event);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    invoke(target, method, event);
                }
            });
        }
    }

    private static void invoke(Object target, Method method, Object event) {
        try {
            method.invoke(target, event);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }
}
