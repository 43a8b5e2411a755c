// Stand-in for the Bukkit API: hands each event to the handlers whose parameter type it fits.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Map<Listener, JavaPlugin> listeners = new LinkedHashMap<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.put(listener, plugin);
    }

    /** Stand-in hook: forgets the listeners of a disabled plugin. */
    public void unregisterAll(JavaPlugin plugin) {
        listeners.values().removeIf(owner -> owner == plugin);
    }

    public <E extends Event> E callEvent(E event) {
        for (Listener listener : new ArrayList<>(listeners.keySet())) {
            for (Method method : listener.getClass().getMethods()) {
                // Handler priority and ignoreCancelled are ignored here, unlike Bukkit; handlers
                // run in registration order, and within one listener in getMethods order, which
                // Java leaves unspecified.
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        (e.getCause() != null ? e.getCause() : e).printStackTrace();
                    }
                }
            }
        }
        return event;
    }
}
