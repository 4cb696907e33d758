/* Stand-in for the AUTOSAR 3.x meta-model enumeration communicationDirectionType. */
package autosar3x.system.fibex.fibexcore.corecommunication;

public enum communicationDirectionType {
	IN, OUT
}
