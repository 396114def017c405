package com.other;

import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.HealthCheckRegistry;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Meter;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.MetricsRegistry;
import com.yammer.metrics.core.Timer;

import java.util.concurrent.TimeUnit;

/**
 * Implementation of standard metrics using a Yammer Metrics library configured
 * to send statistics to a Graphite server. The Metrics Registrar maintains a
 * registry of all active metrics, and is a singleton class, so that the metrics
 * can be registered in one class, and updated from another class conveniently.
 * Metrics are only enabled when a Graphite hostname is configured.
 */
public class MetricsRegistrar 
  {
  /**
   * These stay null when no Graphite hostname is configured.
   */
  private MetricsRegistry metricsRegistry;
  private HealthCheckRegistry healthCheckRegistry;
  private GraphiteReporterConfig graphiteReporterConfig;
  private boolean mMetricsAllowed=false;
  
  // Holder class for enforcing Singleton pattern
  private static class Holder
    {
    /**
     * The holder class delays construction until the first getInstance call. The JVM makes that
     * creation happen once, even across threads.
     */
    private static final MetricsRegistrar mInstance=new MetricsRegistrar();
    }
  
  /**
   * Private constructor which creates all required registries, and assigns them to class members
   */
  private MetricsRegistrar() 
    {
    // The property is read once, from context 0 global properties. Changing it later has no effect
    // until restart.
    String graphiteHostname=ContextManager.getGlobalProperties(0).getProperty("com.other.GraphiteHostname");
    // Any non-null hostname enables metrics, including an empty value.
    boolean metricsAllowed=graphiteHostname!=null;
    if (metricsAllowed)
      {
      mMetricsAllowed=metricsAllowed;
      metricsRegistry=new MetricsRegistry();
      healthCheckRegistry=new HealthCheckRegistry();
      // Reports go to the given host on port 2003.
      graphiteReporterConfig=new GraphiteReporterConfig(metricsRegistry, graphiteHostname, 2003, null);
      }
    else
      {
      metricsRegistry=null;
      healthCheckRegistry=null;
      graphiteReporterConfig=null;
      }
    }

  /**
   * Gets the singleton instance of MetricsRegistrar
   * @return the instance
   */
  public static MetricsRegistrar getInstance() 
    {
    return Holder.mInstance;
    }

  /**
   * Gets the metrics registry, through which metrics may be accessed
   * @return the registry
   */
  public MetricsRegistry getRegistry() 
    {
    // Returns null when metrics are disabled.
    return metricsRegistry;
    }

  /**
   * Creates a new meter
   * 
   * @return The meter created
   */
  public Meter newMeter(Class<?> klass, String name, String eventType, TimeUnit timeUnit) 
    {
    // All the factory methods return null when metrics are disabled, so callers must check for
    // null or test isMetricsAllowed first.
    if (mMetricsAllowed)
      return metricsRegistry.newMeter(new MetricName(klass, name), eventType, timeUnit);
    else
      return null;
    }
  
  /**
   * Creates and registers a new gauge
   * 
   * @param klass
   *          The class of the member which you are measuring
   * @param name
   *          The metric's name
   * @param gauge
   *          The gauge method on the class which you wish to measure
   */
  public void registerGauge(Class<?> klass, String name, Gauge<?> gauge) 
    {
    // When disabled, the gauge is silently not registered.
    if (mMetricsAllowed)
      metricsRegistry.newGauge(klass, name, gauge);
    }
  
  /**
   * Creates and registers a new histogram for keeping track of data in a
   * distribution
   * 
   * @param klass
   *          The class of the member which manages the data you are measuring
   * @param name
   *          The name of the metrics
   * 
   * @return The created histogram object
   */
  public Histogram newHistogram(Class<?> klass, String name) {
    if (mMetricsAllowed)
      return metricsRegistry.newHistogram(klass, name);
    else
      return null;
  }

  /**
   * Creates and registers a new timer
   * 
   * @param klass The class for which metrics are being measured
   * @param name The name of the metric
   * 
   * @return The timer created
   */
  public Timer newTimer(Class<?> klass, String name) 
    {
    if (mMetricsAllowed)
      return metricsRegistry.newTimer(klass, name);
    else 
      return null;
    }
  
  /**
   * Creates and registers a new counter
   * 
   * @param klass
   *          The class for which metrics are being measured
   * @param name
   *          The name of the metric
   * 
   * @return The counter created
   */
  public Counter newCounter(Class<?> klass, String name) 
    {
    if (mMetricsAllowed)
      return metricsRegistry.newCounter(klass, name);
    else
      return null;
    }
  
  /**
   * Gets whether metrics is active
   * @return If metrics is being logged
   */
  public boolean isMetricsAllowed() 
    {
    return mMetricsAllowed;
    }

  }
