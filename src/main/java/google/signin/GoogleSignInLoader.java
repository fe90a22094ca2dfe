/*
 * Background loader that registers itself with each client and waits until every client that
 * accepted the registration calls onComplete, or until five seconds pass. Each onComplete releases
 * one semaphore permit, and awaitClients tries to take as many permits as there were accepted
 * registrations. The load result is always null.
 */
package google.signin;

import android.content.Context;
import android.util.Log;

import androidx.loader.content.a_2;

import com.google.android.gms.common.api.d_2;
import com.google.android.gms.common.api.internal.n_2;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class GoogleSignInLoader extends a_2 implements n_2 {
    private Set<d_2> clients;
    private Semaphore semaphore = new Semaphore(0);

    public GoogleSignInLoader(Context context, Set<d_2> clients) {
        super(context);
        this.clients = clients;
    }

    private final Void awaitClients() {
        Iterator<d_2> iterator = this.clients.iterator();

        // Only clients whose o(this) returned true are counted, because only those are expected to
        // call onComplete.
        int denominator = 0;
        while (iterator.hasNext()) {
            d_2 client = iterator.next();
            if (client.o(this)) {
                ++denominator;
            }
        }

        try {
            // The result of tryAcquire is not checked: with 3 clients counted and only 2
            // completions, the wait lasts the full 5 seconds and then returns normally.
            this.semaphore.tryAcquire(denominator, 5L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.i("GACSignInLoader", "Unexpected InterruptedException", e);
            // Restores the interrupt flag that the InterruptedException cleared, so code further
            // up can still see it.
            Thread.currentThread().interrupt();
        }

        return null;
    }

    @Override
    public final Object A() {
        return this.awaitClients();
    }

    @Override
    protected final void o() {
        // Drains leftover permits so that completions from an earlier run are not counted in the
        // next wait.
        this.semaphore.drainPermits();
        this.h();
    }

    @Override
    public final void onComplete() {
        this.semaphore.release();
    }
}
