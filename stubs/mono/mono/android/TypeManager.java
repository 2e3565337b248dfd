// Stand-in for the Xamarin.Android (Mono) host runtime: records each activation of a Java peer.
package mono.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TypeManager {
    public static final List<Activation> activations = new CopyOnWriteArrayList<>();

    public static final class Activation {
        public final String managedType;
        public final String signature;
        public final Object peer;
        public final Object[] arguments;

        Activation(String managedType, String signature, Object peer, Object[] arguments) {
            this.managedType = managedType;
            this.signature = signature;
            this.peer = peer;
            this.arguments = arguments;
        }
    }

    /**
     * Unlike the Xamarin.Android runtime, which creates the managed peer, this stub only checks
     * registration and records the call.
     */
    public static void Activate(String managedType, String signature, Object peer, Object[] arguments) {
        if (!Runtime.registered.containsKey(managedType)) {
            throw new IllegalStateException("Type not registered: " + managedType);
        }
        activations.add(new Activation(managedType, signature, peer, arguments));
    }
}
