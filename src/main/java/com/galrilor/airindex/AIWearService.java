/*
 * Service whose onBind returns null, so clients cannot bind to it.
 */
package com.galrilor.airindex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import androidx.annotation.Nullable;

public class AIWearService extends Service{

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
