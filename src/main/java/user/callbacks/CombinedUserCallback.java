package user.callbacks;

public interface CombinedUserCallback
        extends
        SignOutCallback,
        SessionCallback,
        ResultCallback {
    // All methods are declared in superinterfaces
}
