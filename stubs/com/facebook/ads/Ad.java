// Stand-in for the ad service's SDK, not the real one: only the members the editor calls.
package com.facebook.ads;

public interface Ad {
    boolean isAdInvalidated();
}
