package app.ads;

/**
 * Stand-in for the ad network's preloader that HomePresenter2 calls once the dashboard is ready.
 * No ad network can be reached here, so nothing is loaded ahead.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void preload() {
    }
}
