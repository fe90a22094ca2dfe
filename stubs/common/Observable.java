package common;

/**
 * Stand-in for the purifier SDK's observable: observers are told when the observed value changes.
 */
public interface Observable {

    interface Observer<T> {
        void onChanged(T value);
    }
}
