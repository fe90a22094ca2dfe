package devicedata;

import android.content.Context;

import rpcclient.RpcClient;
import rpcclient.RpcClientImpl;

public final class ServiceFactory {
	/**
	 * A null context yields null instead of the shared client.
	 */
	public static RpcClient createRpcClient(Context context) {
		if (context == null) {
			return null;
		}

		return RpcClientImpl.getInstance(context);
	}
}
