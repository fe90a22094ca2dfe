// Stand-in for the Janrain Engage SDK's social activity object (a sign-in and publishing service, not rebuilt here).
package com.janrain.android.engage.types;

public class JRActivityObject {
}
