// Stands in for the JavaScript side of React Native's native engine under Robolectric: every call
// that native code makes into a JavaScript module is recorded here in order.
package com.facebook.react.standin;

import com.facebook.react.bridge.JavaScriptModule;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class JsEventLog {

    /** One call into JavaScript: module name (as JavaScript knows it), method and arguments. */
    public static final class Entry {
        public final String module;
        public final String method;
        public final List<Object> args;

        Entry(String module, String method, Object[] args) {
            this.module = module;
            this.method = method;
            this.args = args == null ? Collections.emptyList() : Collections.unmodifiableList(Arrays.asList(args));
        }

        /** The event name: the first string argument (emit(name, data), receiveEvent(tag, name, data)). */
        public String name() {
            for (Object arg : args) {
                if (arg instanceof String) return (String) arg;
            }
            return null;
        }

        /** The argument after the event name, or null. */
        public Object data() {
            int index = args.indexOf(name());
            return index >= 0 && index + 1 < args.size() ? args.get(index + 1) : null;
        }

        @Override
        public String toString() {
            return module + "." + method + args;
        }
    }

    private static final List<Entry> sEntries = new CopyOnWriteArrayList<>();

    private JsEventLog() {
    }

    public static List<Entry> entries() {
        return new ArrayList<>(sEntries);
    }

    /** The entries whose event name is the given one. */
    public static List<Entry> named(String name) {
        List<Entry> named = new ArrayList<>();
        for (Entry entry : sEntries) {
            if (name.equals(entry.name())) named.add(entry);
        }
        return named;
    }

    public static void clear() {
        sEntries.clear();
    }

    static void record(String module, String method, Object... args) {
        sEntries.add(new Entry(module, method, args));
    }

    /** A JavaScript module whose every call is recorded under the module's simple name. */
    static <T extends JavaScriptModule> T module(Class<T> moduleInterface) {
        String name = moduleInterface.getSimpleName();
        return moduleInterface.cast(Proxy.newProxyInstance(moduleInterface.getClassLoader(), new Class<?>[]{moduleInterface},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        switch (method.getName()) {
                            case "equals": return proxy == args[0];
                            case "hashCode": return System.identityHashCode(proxy);
                            default: return "JavaScriptModule " + name;
                        }
                    }
                    // The call is only recorded and never reaches a JavaScript engine, unlike
                    // React Native's module proxies, which queue it for JavaScript.
                    record(name, method.getName(), args);
                    return null;
                }));
    }
}
