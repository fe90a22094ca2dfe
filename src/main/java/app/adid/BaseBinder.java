package app.adid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Server side of a binder interface: the binder is its own interface.
 */
public abstract class BaseBinder extends Binder implements IInterface {

	@Override
	public IBinder asBinder() {
		return this;
	}
}
