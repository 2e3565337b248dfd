// Stand-in for the Xamarin.Android (Mono) host runtime: records each managed type's registered methods.
package mono.android;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Runtime {
    /** Managed type name -> the Java peer class and its "n_name:signature:handler" method lines. */
    public static final Map<String, Registration> registered = new ConcurrentHashMap<>();

    public static final class Registration {
        public final Class<?> peer;
        public final String[] methods;

        Registration(Class<?> peer, String[] methods) {
            this.peer = peer;
            this.methods = methods;
        }
    }

    public static void register(String managedType, Class<?> peer, String methods) {
        String[] lines = methods.isEmpty() ? new String[0] : methods.split("\n");
        registered.put(managedType, new Registration(peer, lines));
    }
}
