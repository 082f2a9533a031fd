// Stand-in for the ad service's SDK: no ad service runs here.
package com.google.ads;

public interface AdListener {
	void onFailedToReceiveAd(Ad ad);
}
