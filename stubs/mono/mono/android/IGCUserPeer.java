// Stand-in for the Xamarin.Android (Mono) host runtime: the interface its Java peers implement.
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
