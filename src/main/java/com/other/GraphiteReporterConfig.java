/*
 * Turns on reporting of a metrics registry to a Graphite server once a minute, under a prefix
 * built from the SERVER system property and the local host name when none is given.
 */
package com.other;

import com.yammer.metrics.core.MetricsRegistry;
import com.yammer.metrics.reporting.GraphiteReporter;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

public class GraphiteReporterConfig {

    public GraphiteReporterConfig(MetricsRegistry metricsRegistry, String graphiteHost, int graphitePort, String hostName) {

        String server = System.getProperty("SERVER");
        if (server==null) server =  "local";
        // With SERVER unset and local host app1.lan, the prefix becomes fit.local.app1_lan; a
        // lookup failure gives fit.local.unknown.
        if (hostName==null || hostName.equals("") || hostName.length()==0) {
            try {
                hostName = InetAddress.getLocalHost().getHostName();
                hostName = hostName.replace(".", "_");
                hostName = hostName.replace("_", "_");
                hostName = "fit." + server + "." + hostName;
            }
            catch (Exception ex) {
                hostName = "fit." + server + ".unknown";
            }
        }
        GraphiteReporter.enable(metricsRegistry, 1, TimeUnit.MINUTES, graphiteHost, graphitePort, hostName);
    }
}
