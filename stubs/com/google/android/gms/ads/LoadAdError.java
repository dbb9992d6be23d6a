// Stand-in for the Google Mobile Ads SDK: no ad ever fills. The error every load ends in.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
