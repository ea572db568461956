/*
 * Decides which heartbeat is due for a key by asking a HeartbeatStore. component() registers the
 * class with the component container, whose factory supplies a Context and a set of AsyncTaskBase
 * and calls the private constructor. That constructor wraps store creation in Lazy, so
 * HeartbeatStore.getInstance runs on first use rather than at construction, and it builds a
 * single-thread executor.
 */
package heartbeat;

import android.content.Context;

import components.Component;
import components.ComponentContainer;
import components.Dependency;
import components.Lazy;

import inject.Provider2;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HeartbeatInfoImpl implements HeartbeatInfo {
    private Provider2<HeartbeatStore> storageProvider;
    private final Set<AsyncTaskBase> sources;
    private final Executor executor;

    /**
     * A core size of 0, a maximum of 1 and an unbounded queue give at most one worker, which runs
     * tasks in submission order and exits after 30 idle seconds.
     */
    private HeartbeatInfoImpl(final Context context, Set<AsyncTaskBase> set) {
        this(
                new Lazy(() -> HeartbeatInfoImpl.createStore(context)),
                set,
                new ThreadPoolExecutor(
                        0,
                        1,
                        30L,
                        TimeUnit.SECONDS,
                        new LinkedBlockingQueue(),
                        HeartbeatInfoImpl.threadFactory
                )
        );
    }

    HeartbeatInfoImpl(Provider2<HeartbeatStore> provider, Set<AsyncTaskBase> set, Executor executor) {
        this.storageProvider = provider;
        this.sources = set;
        this.executor = executor;
    }

    private static HeartbeatInfo createInstance(ComponentContainer componentContainer) {
        return new HeartbeatInfoImpl(
                componentContainer.get(Context.class),
                componentContainer.setOf(AsyncTaskBase.class)
        );
    }

    private static HeartbeatStore createStore(Context context) {
        return HeartbeatStore.getInstance(context);
    }

    private static Thread newThread(Runnable runnable) {
        return new Thread(runnable, "heartbeat-information-executor");
    }

    public static Component<HeartbeatInfo> component() {
        return Component.builder(HeartbeatInfo.class)
                .add(Dependency.single(Context.class))
                .add(Dependency.setOf(AsyncTaskBase.class))
                .factory(container -> HeartbeatInfoImpl.createInstance(container))
                .build();
    }

    @Override
    public HeartbeatInfo.Scope getScope(String str) {
        // The time is read once so both checks judge the same instant. If both are due the result
        // is COMBINED, if only the SDK one is due it is SDK, if only the global one is due it is
        // GLOBAL, and if neither is due it is NONE. For example, sdk false and global true sets
        // GLOBAL and globalOnly, skips both early returns and returns GLOBAL.
        long currentTimeMillis = System.currentTimeMillis();
        boolean sdkHeartbeatDue = this.storageProvider.get().shouldSendSdkHeartbeat(str, currentTimeMillis);
        boolean globalHeartbeatDue = this.storageProvider.get().shouldSendGlobalHeartbeat(currentTimeMillis);
        Scope scope = Scope.COMBINED;
        boolean globalOnly = false;
        if (!sdkHeartbeatDue || !globalHeartbeatDue) {
            if (globalHeartbeatDue) {
                scope = Scope.GLOBAL;
                globalOnly = true;
            }
            if (sdkHeartbeatDue) {
                return Scope.SDK;
            }
            if (!globalOnly) {
                return Scope.NONE;
            }
        }
        return scope;
    }

    /**
     * Static initialisation finishes before any constructor runs, so this factory is ready even
     * though it is declared last; it names each worker heartbeat-information-executor.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        public final Thread newThread(Runnable runnable) {
            return HeartbeatInfoImpl.newThread(runnable);
        }
    };
}
