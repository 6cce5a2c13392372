// Stand-in for Forge's EventBus: hands each posted event to the listeners of its type, in the
// order they were added.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(final Consumer<T> listener) {
        final Class<?> eventType = TypeResolver.resolveRawArgument(Consumer.class, listener.getClass());
        listeners.add(new Listener(eventType, event -> listener.accept((T) event)));
    }

    /** Adds the target's public @SubscribeEvent methods, each for its parameter's event type. */
    @Override
    public void register(final Object target) {
        // getMethods also takes static and inherited public methods, whereas Forge, given an
        // instance, uses only its non-static ones.
        for (final Method method : target.getClass().getMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class)) {
                listeners.add(new Listener(method.getParameterTypes()[0], event -> {
                    try {
                        method.invoke(target, event);
                    } catch (final InvocationTargetException e) {
                        throw new IllegalStateException(e.getCause());
                    } catch (final IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }));
            }
        }
    }

    @Override
    public void post(final Event event) {
        // Calls listeners strictly in the order added, with none of the priorities or cancellation
        // Forge's bus has.
        for (final Listener listener : listeners) {
            if (listener.eventType.isInstance(event)) {
                listener.handler.accept(event);
            }
        }
    }

    private record Listener(Class<?> eventType, Consumer<Event> handler) {
    }
}
