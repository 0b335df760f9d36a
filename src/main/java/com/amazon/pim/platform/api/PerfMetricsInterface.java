/*
 * Declares trace logging where each named trace gets start and end events at a high or a low
 * level. A trace is set up through init and can be looked up as an int id.
 */
package com.amazon.pim.platform.api;

public interface PerfMetricsInterface {
	public static final int NULL_ATTR = -1;
	
	public void init(String traceName, int counterHigh);
	public int getTraceId(String traceName);
	public void logStartEventHigh(String traceName);
	public void logEndEventHigh(String traceName);
	public void logStartEventLow(String traceName);
	public void logEndEventLow(String traceName);
	
	/**
	 * These overloads mirror the one-argument log methods but add two int attributes to each
	 * event.
	 */
	public void logStartEventHigh(String traceName, int attr1,
			int attr2);
	public void logEndEventHigh(String traceName, int attr1,
			int attr2);

	public void logStartEventLow(String traceName, int attr1,
			int attr2);
	public void logEndEventLow(String traceName, int attr1,
			int attr2);
}
