/*
 * Stand-in for the ad service's mediation adapter: the class only names where the "npa" extras go.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {}
