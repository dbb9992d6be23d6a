// Stand-in for the Google Mobile Ads SDK: no ad ever fills. The error an ad reports.
package com.google.android.gms.ads;

public class AdError {
}
