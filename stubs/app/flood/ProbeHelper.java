package app.flood;

/**
 * Stand-in for a piece of the Wi-Fi module vendor's SmartConfig SDK (not served). The SDK creates
 * one before it configures; the stand-in has nothing to prepare.
 */
public class ProbeHelper {
}
