/*
 * Connects Bluetooth LE result and discovery callbacks from Java to a managed .NET type. The
 * static block registers the native method table with the Mono runtime. The constructors activate
 * the managed counterpart. Each interface method passes its argument unchanged to a matching
 * native method. The reference list keeps objects reachable until it is cleared.
 */
package melnodex;

public class JustinBleResultAndDiscoverCallbacks
	implements
		mono.android.IGCUserPeer,
		com.oblevex.justinmobile.sdk.ble.IJustinBleResultAndDiscoverCallbacks,
		com.oblevex.justinmobile.sdk.ble.IJustinBleResultCallbacks,
		com.oblevex.justinmobile.sdk.ble.IJustinBleResultBaseCallbacks
{
	public static final String __md_methods;
	static {
		// Each newline-terminated entry gives the native method name, its JNI signature, the
		// managed handler getter and the invoker type, separated by colons.
		__md_methods = 
			"n_onPeripheralFound:()V:GetOnPeripheralFoundHandler:Com.Oblevex.Justinmobile.Sdk.Ble.IJustinBleResultAndDiscoverCallbacksInvoker, SmartKey\n" +
			"n_onSuccess:(Lcom/oblevex/justinmobile/sdk/model/Result;)V:GetOnSuccess_Lcom_oblevex_justinmobile_sdk_model_Result_Handler:Com.Oblevex.Justinmobile.Sdk.Ble.IJustinBleResultCallbacksInvoker, SmartKey\n" +
			"n_onFailure:(Lcom/oblevex/justinmobile/sdk/exceptions/JustinException;)V:GetOnFailure_Lcom_oblevex_justinmobile_sdk_exceptions_JustinException_Handler:Com.Oblevex.Justinmobile.Sdk.Ble.IJustinBleResultBaseCallbacksInvoker, SmartKey\n" +
			"";
		// Running in the static initializer makes registration happen at class load, before any
		// native method can be called.
		mono.android.Runtime.register ("AntforEYGUIAPP3.Droid.Services.SmartKey.JustinBleResultAndDiscoverCallbacks, AntforEYGUIAPP3.Android", JustinBleResultAndDiscoverCallbacks.class, __md_methods);
	}


	public JustinBleResultAndDiscoverCallbacks ()
	{
		super ();
		// Only an instance of exactly this class triggers activation here; subclasses skip this
		// call.
		if (getClass () == JustinBleResultAndDiscoverCallbacks.class)
			mono.android.TypeManager.Activate ("AntforEYGUIAPP3.Droid.Services.SmartKey.JustinBleResultAndDiscoverCallbacks, AntforEYGUIAPP3.Android", "", this, new java.lang.Object[] {  });
	}

	public JustinBleResultAndDiscoverCallbacks (android.content.Context p0)
	{
		super ();
		// Activation passes the managed parameter type name, here the Context type, so the managed
		// constructor with that signature receives p0.
		if (getClass () == JustinBleResultAndDiscoverCallbacks.class)
			mono.android.TypeManager.Activate ("AntforEYGUIAPP3.Droid.Services.SmartKey.JustinBleResultAndDiscoverCallbacks, AntforEYGUIAPP3.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { p0 });
	}


	public void onPeripheralFound ()
	{
		n_onPeripheralFound ();
	}

	private native void n_onPeripheralFound ();


	public void onSuccess (com.oblevex.justinmobile.sdk.model.Result p0)
	{
		n_onSuccess (p0);
	}

	private native void n_onSuccess (com.oblevex.justinmobile.sdk.model.Result p0);


	public void onFailure (com.oblevex.justinmobile.sdk.exceptions.JustinException p0)
	{
		n_onFailure (p0);
	}

	private native void n_onFailure (com.oblevex.justinmobile.sdk.exceptions.JustinException p0);

	/**
	 * Created lazily on the first add, so it stays null until a reference is stored.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// The null check covers the case where nothing was ever added; clearing empties the list
		// but keeps it for later adds.
		if (refList != null)
			refList.clear ();
	}
}
