// Stand-in for the Bukkit API: calls the @EventHandler methods that take an event, in priority order.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are found; Bukkit also registers non-public handlers declared in the
        // listener class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method, annotation));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.annotation().priority()));
    }

    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            boolean skipped = handler.annotation().ignoreCancelled() && event instanceof Cancellable cancellable
                    && cancellable.isCancelled();
            if (!skipped && handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException error) {
                    throw new IllegalStateException("Could not pass an event to " + handler.method().getName(), error);
                }
            }
        }
    }

    private record Handler(Listener listener, Method method, EventHandler annotation) {
    }
}
