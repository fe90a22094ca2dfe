/*
 * Abstract base type with no members, whose constructor is restricted to the library group.
 */
package app.base;

import androidx.annotation.RestrictTo;

public abstract class BaseComponent {
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    protected BaseComponent() {}
}
