// Stand-in for Forge 1.20.1's event bus: handlers found by @SubscribeEvent, called in priority order.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A class here, where Forge's IEventBus is an interface.
 */
public class IEventBus {
    private record Handler(Object owner, Method method, Class<?> eventType, EventPriority priority) {
    }

    private final List<Handler> handlers = new ArrayList<>();

    /** A class registers its static handlers; an instance its instance handlers. */
    public synchronized void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null || Modifier.isStatic(method.getModifiers()) != isClass || method.getParameterCount() != 1) {
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(isClass ? null : target, method, method.getParameterTypes()[0], subscribe.priority()));
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    public synchronized List<Method> handlers() {
        return handlers.stream().map(Handler::method).toList();
    }

    /** Returns whether the event ended cancelled. */
    public boolean post(Event event) {
        List<Handler> current;
        synchronized (this) {
            current = List.copyOf(handlers);
        }
        // Every matching handler runs even after an earlier one cancels the event, whereas Forge
        // skips handlers not marked to receive cancelled events.
        for (Handler handler : current) {
            if (!handler.eventType().isInstance(event)) {
                continue;
            }
            try {
                handler.method().invoke(handler.owner(), event);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Event handler " + handler.method() + " failed", e.getCause() == null ? e : e.getCause());
            }
        }
        return event.isCanceled();
    }
}
