/*
 * Stand-in for the Chartboost ads SDK's error kinds.
 */
package com.chartboost.sdk.Model;

public class CBError {
	public enum CBImpressionError { NO_AD_FOUND }

	public enum CBClickError { }
}
