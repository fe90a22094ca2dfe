// Stand-in for the Janrain Engage SDK's dictionary type (a sign-in service, not rebuilt here): a plain string-keyed map.
package com.janrain.android.engage.types;

import java.util.HashMap;

public class JRDictionary extends HashMap<String, Object> {
}
