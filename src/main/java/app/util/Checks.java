package app.util;

import androidx.annotation.RestrictTo;

import java.util.Objects;

/**
 * A class that provides static validation methods.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class Checks {
	
	/**
	 * Check that the argument is not null.
	 *
	 * @throws NullPointerException if ref is null.
	 */
	public static void checkNotNull(Object ref, String errorMessage) {
		// Throws NullPointerException with errorMessage when ref is null; otherwise does nothing.
		Objects.requireNonNull(ref, errorMessage);
	}
}
