/*
 * Orders metric listeners by hashCode so they can be kept in a TreeSet; listeners whose hash codes
 * are equal compare as 0 and are treated as duplicates.
 */
package net.elvolin.state.metric;

import java.util.Comparator;

final class MetricListenerComparator implements Comparator {
	MetricListenerComparator(Metric metric) {
		super();
	}
	
	@Override
	public final int compare(Object objOne,Object objTwo) {
		IMetricListener one = (IMetricListener)objOne;
		IMetricListener two = (IMetricListener)objTwo;

		// Comparing with < instead of subtracting avoids int overflow when the two hash codes have
		// opposite signs.
		if(one.hashCode() < two.hashCode()) {
			return(-1);
		}
		else if(one.hashCode() == two.hashCode()) {
			return(0);
		}
		else {
			return(1);
		}
	}
}
