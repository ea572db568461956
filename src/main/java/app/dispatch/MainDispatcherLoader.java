/*
 * Chooses the main dispatcher once, during class initialization, and publishes it as
 * MAIN_DISPATCHER. When the fast service loader property is true, which is its default, factories
 * come from FactoryLoader; otherwise they come from the standard ServiceLoader. The factory with
 * the highest load priority creates the dispatcher. If no factory exists, the factory returns
 * null, or anything throws, a MissingMainDispatcher placeholder is returned instead.
 */
package app.dispatch;

import coroutine.MainDispatcher;

import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import kotlinx.coroutines.internal.MainDispatcherFactory;

import sequences.SequenceUtils;

public final class MainDispatcherLoader {
    public static final MainDispatcherLoader INSTANCE = new MainDispatcherLoader();
    private static final boolean FAST_SERVICE_LOADER_ENABLED = SystemConfig.getBooleanProperty("kotlinx.coroutines.fast.service.loader", true);

    /**
     * Must stay below INSTANCE and FAST_SERVICE_LOADER_ENABLED, because static fields initialize
     * in textual order and loadMainDispatcher reads both.
     */
    public static final MainDispatcher MAIN_DISPATCHER = INSTANCE.loadMainDispatcher();

    private MainDispatcherLoader() {
    }

    private final MainDispatcher loadMainDispatcher() {
        try {
            List<MainDispatcherFactory> factories = FAST_SERVICE_LOADER_ENABLED
                    ? FactoryLoader.INSTANCE.loadFactories()
                    : SequenceUtils.toList(SequenceUtils.fromIterator(ServiceLoader.load(MainDispatcherFactory.class,
                    MainDispatcherFactory.class.getClassLoader()).iterator()));
            // Pick the factory with the highest load priority.
            Iterator it = factories.iterator();
            MainDispatcherFactory highest = null;
            if (it.hasNext()) {
                Object max = it.next();
                // A lone factory is chosen without ever reading its priority.
                if (it.hasNext()) {
                    int maxPriority = ((MainDispatcherFactory) max).getLoadPriority();
                    do {
                        Object next = it.next();
                        int nextPriority = ((MainDispatcherFactory) next).getLoadPriority();
                        // The strict comparison keeps the earliest factory on ties; for priorities
                        // 2, 5, 5 the first factory with 5 wins.
                        if (maxPriority < nextPriority) {
                            max = next;
                            maxPriority = nextPriority;
                        }
                    } while (it.hasNext());
                }
                highest = (MainDispatcherFactory) max;
            }
            if (highest != null) {
                MainDispatcher dispatcher = MainDispatcherSupport.tryCreateDispatcher(highest, factories);
                if (dispatcher != null) {
                    return dispatcher;
                }
            }
            return MainDispatcherSupport.createDispatcherException(null, null);
        } catch (Throwable error) {
            // A loading or priority failure is carried inside the placeholder instead of escaping
            // class initialization.
            return MainDispatcherSupport.createDispatcherException(error, null);
        }
    }
}
