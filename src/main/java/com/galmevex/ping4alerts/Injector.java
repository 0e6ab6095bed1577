/*
 * Holds one process-wide Dagger ObjectGraph. The first init creates it, later calls extend it with
 * plus, and each call runs static injection; inject and resolve use the current graph, so init
 * must run first.
 */
package com.galmevex.ping4alerts;

import dagger.ObjectGraph;

public final class Injector {
    private static ObjectGraph objectGraph;

    public static void init(Object module) {
        if (objectGraph == null) {
            objectGraph = ObjectGraph.create(module);
        } else {
            objectGraph = objectGraph.plus(module);
        }
        objectGraph.injectStatics();
    }

    public static void init(Object module, Object target) {
        init(module);
        inject(target);
    }

    public static void inject(Object target) {
        objectGraph.inject(target);
    }

    public static <T> T resolve(Class<T> type) {
        return objectGraph.get(type);
    }
}
