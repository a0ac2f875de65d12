// Stand-in for the ad network SDK's service, which no registry serves: the app only declares a
// field of this type.
package com.apon.android;

public class AponService {
}
