/* Stand-in for the converter from the AUTOSAR model to the system kernel model: turns a package's physical channels,
 * sending ECU instances and frame triggerings with their I-PDU timing into a kernel description
 * (ms, kbit/s) and exports it as the CSV that SystemDescriptionESK.openCSV reads. */
package com.sellaro.ESK.abstraction.layer;

import autosar3x.genericstructure.infrastructure.autosar.ARPackage;
import autosar3x.system.fibex.fibex4can.cancommunication.CanFrameTriggering;
import autosar3x.system.fibex.fibex4lin.lincommunication.LinFrameTriggering;
import autosar3x.system.fibex.fibexcore.corecommunication.FramePort;
import autosar3x.system.fibex.fibexcore.corecommunication.FrameTriggering;
import autosar3x.system.fibex.fibexcore.corecommunication.IPduTiming;
import autosar3x.system.fibex.fibexcore.corecommunication.IPduTriggering;
import autosar3x.system.fibex.fibexcore.corecommunication.PduToFrameMapping;
import autosar3x.system.fibex.fibexcore.corecommunication.SignalIPdu;
import autosar3x.system.fibex.fibexcore.corecommunication.communicationDirectionType;
import autosar3x.system.fibex.fibexcore.corecommunication.timing.TimeRangeType;
import autosar3x.system.fibex.fibexcore.coretopology.EcuInstance;
import autosar3x.system.fibex.fibexcore.coretopology.PhysicalChannel;

import com.geensys.ab.common30.utils.IdentifiableUtil30;

import embedded.system.kernel.m2.Bus;
import embedded.system.kernel.m2.CyclicTrigger;
import embedded.system.kernel.m2.ECU;
import embedded.system.kernel.m2.EventTrigger;
import embedded.system.kernel.m2.SystemDescriptionESK;
import embedded.system.kernel.m2.Trigger;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

public class ESKAutosarAbstractionLayer {
	private File tempFile;
	private final SystemDescriptionESK system = new SystemDescriptionESK();

	public void setTempFile(File tempFile) {
		this.tempFile = tempFile;
	}

	/**
	 * Converts the package: one bus per physical channel, one frame per sending (OUT) port of a
	 * frame triggering that has a timing. Buses and ECUs keep their short names, as the results
	 * name a bus interface "ecu/bus".
	 * 
	 * @return false when the package holds no frame to convert
	 */
	public boolean fromAutosarModel(ARPackage arPackage) {
		system.initializeItems();
		List<IPduTriggering> iPduTriggerings = new ArrayList<IPduTriggering>();
		List<FrameTriggering> frameTriggerings = new ArrayList<FrameTriggering>();
		for (EObject o : (Iterable<EObject>) arPackage::eAllContents) {
			if (o instanceof PhysicalChannel pc)
				system.getBuses().add(new Bus(pc.getShortName(), pc.getCommunicationCluster().getSpeed().doubleValue() / 1000, "CAN"));
			else if (o instanceof IPduTriggering it)
				iPduTriggerings.add(it);
			else if (o instanceof FrameTriggering ft)
				frameTriggerings.add(ft);
		}
		for (FrameTriggering ft : frameTriggerings) {
			ArrayList<Trigger> triggers = triggers(ft, iPduTriggerings);
			Bus bus = system.getBus(ft.getPhysicalChannel().getShortName());
			Integer id = ft instanceof CanFrameTriggering c ? c.getIdentifier() : ft instanceof LinFrameTriggering l ? l.getIdentifier() : Integer.valueOf(0);
			for (FramePort port : ft.getFramePorts()) {
				if (triggers.isEmpty() || bus == null || !communicationDirectionType.OUT.equals(port.getCommunicationDirection()))
					continue;
				EcuInstance ecuInstance = port.getCommunicationConnector().getEcuInstance();
				ECU ecu = system.getECU(ecuInstance.getShortName());
				if (ecu == null)
					system.getEcus().add(ecu = new ECU(ecuInstance.getShortName(), 0));
				bus.addFrame(IdentifiableUtil30.getFullyQualifiedName(ft), id, ft.getFrame().getFrameLength(), triggers, ecu);
			}
		}
		return !system.getFrames().isEmpty();
	}

	/**
	 * Triggers of the frame's signal I-PDUs: from the timing of their I-PDU triggerings, else from
	 * the I-PDUs' own timing specification.
	 */
	private ArrayList<Trigger> triggers(FrameTriggering ft, List<IPduTriggering> iPduTriggerings) {
		ArrayList<Trigger> triggers = new ArrayList<Trigger>();
		List<SignalIPdu> pdus = new ArrayList<SignalIPdu>();
		for (PduToFrameMapping mapping : ft.getFrame().getPduToFrameMappings())
			if (mapping.getPdu() instanceof SignalIPdu pdu)
				pdus.add(pdu);
		for (SignalIPdu pdu : pdus)
			for (IPduTriggering it : iPduTriggerings)
				if (pdu.equals(it.getIPdu()))
					addTriggers(triggers, it.getTimingRequirement());
		if (triggers.isEmpty())
			for (SignalIPdu pdu : pdus)
				addTriggers(triggers, pdu.getIPduTimingSpecification());
		return triggers;
	}

	private static void addTriggers(List<Trigger> triggers, IPduTiming timing) {
		if (timing == null)
			return;
		double period = timing.getCyclicTiming() == null ? 0 : ms(timing.getCyclicTiming().getRepeatingTime());
		double debounce = timing.getEventControlledTiming() == null ? 0 : ms(timing.getEventControlledTiming().getDebounceTime());
		if (period > 0)
			triggers.add(new CyclicTrigger(period, ms(timing.getCyclicTiming().getStartingTime()), 0));
		// Events come as often as their debounce time allows (the worst case); without one, nothing says how often.
		if (debounce > 0)
			triggers.add(new EventTrigger(1, 0, debounce, debounce));
	}

	/** A model time (ms, as the model holds it), 0 when absent. */
	private static double ms(TimeRangeType time) {
		return time == null || time.getValue() == null ? 0 : time.getValue();
	}

	/** Writes the converted description to the temp file. */
	public void export() throws IOException {
		try (PrintWriter out = new PrintWriter(tempFile)) {
			system.printDescriptionOn(out);
		}
	}
}
