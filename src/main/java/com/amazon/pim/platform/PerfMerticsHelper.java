/*
 * Records start and end performance events through a TLogger that is created lazily. Each event
 * name gets a suffix ("-start" or "-end"), is turned into a trace id and cached in traceIds so the
 * logger is asked only once per key. Every log method calls ensureTLogger before getTraceId,
 * because both the logger and the map begin as null.
 */
package com.amazon.pim.platform;

import com.amazon.android.trapz.TLogger;
import com.amazon.android.trapz.TLoggerFactory;
import com.amazon.pim.platform.api.PerfMetricsInterface;

import java.util.HashMap;

public class PerfMerticsHelper
  implements PerfMetricsInterface
{
  private static String DEFAULT_LABELA = "labelA";
  private static String DEFAULT_LABELB = "labelB";
  private static final String ON_END_SUFFIX = "-end";
  private static final String ON_START_SUFFIX = "-start";
  protected static PerfMerticsHelper instance;
  protected int componentId = 1;
  protected String componentName = "DEFAULT_COMPONENTNAME";
  protected TLogger logger = null;
  /**
   * A cache from suffixed event key to trace id. It is null until ensureTLogger creates it.
   */
  HashMap<String, Integer> traceIds = null;
  
  protected PerfMerticsHelper(String componentName, int componentId)
  {
    init(componentName, componentId);
  }
  
  /**
   * The logger takes componentName at the moment it is first created, so calling init after the
   * first log call does not rename it.
   */
  protected void ensureTLogger()
  {
    if (this.logger == null) {
      this.logger = TLoggerFactory.getLogger(this.componentName).enableLog(true).enableTrapz(true);
    }
    if (this.traceIds == null) {
      this.traceIds = new HashMap<String, Integer>();
    }
  }
  
  /**
   * Precondition: ensureTLogger must have run, or traceIds and logger are still null. For example,
   * logStartEventHigh("load") looks up "load-start" and fetches the id from the logger only on the
   * first call for that key.
   */
  public int getTraceId(String traceKey)
  {
    if (this.traceIds.containsKey(traceKey)) {
      return this.traceIds.get(traceKey).intValue();
    }
    int traceId = this.logger.getTraceId(traceKey, DEFAULT_LABELA, DEFAULT_LABELB);
    this.traceIds.put(traceKey, Integer.valueOf(traceId));
    return traceId;
  }
  
  public void init(String componentName, int componentId)
  {
    this.componentName = componentName;
    this.componentId = componentId;
  }
  
  public void logEndEventHigh(String eventName)
  {
    // Both attribute values default to the interface's NULL_ATTR.
    logEndEventHigh(eventName, NULL_ATTR, NULL_ATTR);
  }
  
  public void logEndEventHigh(String eventName, int valueA, int valueB)
  {
    ensureTLogger();
    if (this.logger != null)
    {
      int traceId = getTraceId(eventName + ON_END_SUFFIX);
      // The High variants pass to logger.h and the Low variants to logger.l, each with the same
      // cached id.
      this.logger.h(traceId, valueA, valueB);
    }
  }
  
  public void logEndEventLow(String eventName)
  {
    logEndEventLow(eventName, NULL_ATTR, NULL_ATTR);
  }
  
  public void logEndEventLow(String eventName, int valueA, int valueB)
  {
    ensureTLogger();
    if (this.logger != null)
    {
      int traceId = getTraceId(eventName + ON_END_SUFFIX);
      this.logger.l(traceId, valueA, valueB);
    }
  }
  
  public void logStartEventHigh(String eventName)
  {
    logStartEventHigh(eventName, NULL_ATTR, NULL_ATTR);
  }
  
  public void logStartEventHigh(String eventName, int valueA, int valueB)
  {
    ensureTLogger();
    if (this.logger != null)
    {
      int traceId = getTraceId(eventName + ON_START_SUFFIX);
      this.logger.h(traceId, valueA, valueB);
    }
  }
  
  public void logStartEventLow(String eventName)
  {
    logStartEventLow(eventName, NULL_ATTR, NULL_ATTR);
  }
  
  public void logStartEventLow(String eventName, int valueA, int valueB)
  {
    ensureTLogger();
    if (this.logger != null)
    {
      int traceId = getTraceId(eventName + ON_START_SUFFIX);
      this.logger.l(traceId, valueA, valueB);
    }
  }
}
