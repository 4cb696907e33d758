/* Stand-in for the AUTOSAR 3.x meta-model class SignalIPdu: a dynamic EMF object of the meta-model in Autosar3xResourceImpl. */
package autosar3x.system.fibex.fibexcore.corecommunication;

public class SignalIPdu extends Pdu {
	public IPduTiming getIPduTimingSpecification() {
		return (IPduTiming) get("iPduTimingSpecification");
	}
}
