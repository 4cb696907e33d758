/* Stand-in for the AUTOSAR 3.x meta-model class Pdu: a dynamic EMF object of the meta-model in Autosar3xResourceImpl. */
package autosar3x.system.fibex.fibexcore.corecommunication;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;

public class Pdu extends Identifiable {
}
