package connectivity;

/**
 * Stand-in for the purifier cloud's connectivity events.
 */
public interface Connectivity {

    interface Listener {
        void onStarted();

        void onProgressChanged(int max, int total);

        void onError(int error);

        void onStopped();

        void onReset();
    }
}
