// Stand-in for Firebase's DeferredApi annotation (not served by a registry): marks API that may be called before the component is ready.
package com.google.firebase.annotations;

public @interface DeferredApi {
}
