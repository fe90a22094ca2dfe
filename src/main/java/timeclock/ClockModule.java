/*
 * Dagger module that binds two Clock implementations under qualifiers, WallTimeClock for @WallTime
 * and MonotonicClock for @Monotonic, so each injection site chooses by annotation.
 */
package timeclock;

import com.google.android.datatransport.runtime.dagger.Module;
import com.google.android.datatransport.runtime.dagger.Provides;
import com.google.android.datatransport.runtime.time.Monotonic;
import com.google.android.datatransport.runtime.time.WallTime;

@Module
public abstract class ClockModule {

    @Provides
    @WallTime
    static Clock wallClock() {
        return new WallTimeClock();
    }

    @Provides
    @Monotonic
    static Clock monotonicClock() {
        return new MonotonicClock();
    }

}
