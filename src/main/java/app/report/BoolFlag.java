/*
 * Immutable holder for a single boolean, read directly from its public final field.
 */
package app.report;

public class BoolFlag {
	public final boolean enabled;
	
	public BoolFlag(boolean enabled) {
		this.enabled = enabled;
	}
}
