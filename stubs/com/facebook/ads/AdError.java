// Stand-in for the ad service's SDK, not the real one: the stand-in never reports an error.
package com.facebook.ads;

public class AdError {
}
