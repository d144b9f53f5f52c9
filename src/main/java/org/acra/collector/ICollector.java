package org.acra.collector;

import java.util.Map;

/**
 * This interface is used to write Collector classes which collect information for inclusion in error report
 *
 */
public interface ICollector {

	/**
	 * Wildcard types leave key and value types to each implementing collector.
	 */
	public Map<?, ?> collect();
}
