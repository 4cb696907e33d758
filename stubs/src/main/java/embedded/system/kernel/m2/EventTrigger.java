/* Stand-in for the embedded system kernel model's EventTrigger: events come between a minimum and a maximum
 * inter-arrival time, in ms. */
package embedded.system.kernel.m2;

public class EventTrigger extends Trigger {
	private final double minInterArrivalTime, maxInterArrivalTime;

	public EventTrigger(int events, double delay, double minInterArrivalTime, double maxInterArrivalTime) {
		this.minInterArrivalTime = minInterArrivalTime;
		this.maxInterArrivalTime = maxInterArrivalTime;
	}

	public double getMinInterArrivalTime() {
		return minInterArrivalTime;
	}

	public double getMaxInterArrivalTime() {
		return maxInterArrivalTime;
	}
}
