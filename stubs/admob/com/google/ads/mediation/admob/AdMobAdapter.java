// Stand-in for the AdMob SDK's mediation adapter class (no ad service is reached from this app's
// build). Only its class literal is used, as the key of an ad request's network extras.
package com.google.ads.mediation.admob;

/** The key under which an AdMob request carries its network extras (such as npa=1). */
public class AdMobAdapter {
}
