/*
 * Builds a simulation system description from an AUTOSAR model, entirely inside the constructor.
 * It walks every frame triggering found in the project, collects the signal I-PDUs mapped into its
 * frame and derives timing patterns for them. Patterns come first from the I-PDU triggerings'
 * timing requirements, and only if none are found from the PDUs' own timing specifications. A
 * frame with no pattern, or on a cluster not in the given list, is skipped. Otherwise the channel
 * goes to addBus, each selected sending ECU goes to addEcu, and their results are used to add the
 * frame.
 */
package com.sellaro.aperf.core;

import autosar3x.system.fibex.fibex4can.cancommunication.CanFrameTriggering;
import autosar3x.system.fibex.fibex4lin.lincommunication.LinFrameTriggering;
import autosar3x.system.fibex.fibexcore.corecommunication.Frame;
import autosar3x.system.fibex.fibexcore.corecommunication.FramePort;
import autosar3x.system.fibex.fibexcore.corecommunication.FrameTriggering;
import autosar3x.system.fibex.fibexcore.corecommunication.IPduTiming;
import autosar3x.system.fibex.fibexcore.corecommunication.IPduTriggering;
import autosar3x.system.fibex.fibexcore.corecommunication.Pdu;
import autosar3x.system.fibex.fibexcore.corecommunication.PduToFrameMapping;
import autosar3x.system.fibex.fibexcore.corecommunication.SignalIPdu;
import autosar3x.system.fibex.fibexcore.corecommunication.communicationDirectionType;
import autosar3x.system.fibex.fibexcore.corecommunication.timing.CyclicTiming;
import autosar3x.system.fibex.fibexcore.corecommunication.timing.EventControlledTiming;
import autosar3x.system.fibex.fibexcore.corecommunication.timing.TimeRangeType;
import autosar3x.system.fibex.fibexcore.coretopology.CommunicationCluster;
import autosar3x.system.fibex.fibexcore.coretopology.EcuInstance;
import autosar3x.system.fibex.fibexcore.coretopology.PhysicalChannel;

import com.sellaro.aperf.util.ModelAnalysis;
import com.sellaro.aperf.util.SystemUtil;
import com.geensys.ab.common30.utils.IdentifiableUtil30;
import com.giotto.simarchiauto.SystemDescription;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;

/**
* This class represents the abstract system description of a AB model.<p>
* Create a APerfSystemDescription with AB model which will be analyzed.
*/
public class APerfSystemDescription extends SystemDescription 
{
	/**
	 * The cluster and ECU lists act as filters: only frames on listed clusters, sent by listed
	 * ECUs, are added. simulationDuration only affects the triggered patterns built in
	 * getSchedulingInfos.
	 */
	public APerfSystemDescription(IProject project,List<CommunicationCluster> communicationClusterList,
			List<EcuInstance> ecuInstanceList,double simulationDuration) {
		super();
		/** Find frame triggerings in model */
		List<FrameTriggering> frameTriggerings = ModelAnalysis.eINSTANCE.findFrameTriggerings(project);
		/** Find IPdu triggerings in model */
		List<IPduTriggering> iPduTriggerings = ModelAnalysis.eINSTANCE.findIPduTriggerings(project);
		for(FrameTriggering ft : frameTriggerings){
			/** Gets CAN identifier or LIN identifier */
			Integer id = 0;
			// A triggering that is neither CAN nor LIN keeps id 0.
			if(ft instanceof CanFrameTriggering){
				id = ((CanFrameTriggering)ft).getIdentifier();
			}else if(ft instanceof LinFrameTriggering){
				id = ((LinFrameTriggering)ft).getIdentifier();
			}
			/** Find signal ipdu in frame */
			Frame frame = ft.getFrame();
			// A frame with no mappings, or only non-signal PDUs, gives an empty list, so no
			// patterns and a warning below.
			List<SignalIPdu> signalIPdus = findSignalIPdus(frame);
			/** Find scheduling informations */
			List<FramePattern> schedulings = getSchedulingInfos(signalIPdus,iPduTriggerings,simulationDuration);
			// This check runs before the cluster filter, so the warning is printed even for frames
			// on clusters that are not selected.
			if(schedulings.isEmpty()){
				SystemUtil.printlnWarning("Missing scheduling informations for frame \"" + frame.getShortName() + "\"");
				continue;
			}
			/** Define data */
			Integer dlc = frame.getFrameLength();
			/** Define bus */
			PhysicalChannel physicalChannel = ft.getPhysicalChannel();
			CommunicationCluster communicationCluster = physicalChannel.getCommunicationCluster();
			// List membership uses equals on the model objects, so the cluster must be the same
			// instance found through the channel.
			if(!communicationClusterList.contains(communicationCluster)){
				continue;
			}
			// intValue() drops any fractional part of the cluster speed.
			SDBus bus = addBus(IdentifiableUtil30.getFullyQualifiedName(physicalChannel),
					communicationCluster.getSpeed().intValue(),physicalChannel);
			/** Add informations from frame ports */
			for(FramePort framePort : ft.getFramePorts()){
	            // Only OUT ports are used, so receivers are ignored. A frame with several sending
	            // ECUs is added once for each selected one, sharing the same bus and patterns.
	            if(communicationDirectionType.OUT.equals(framePort.getCommunicationDirection()))
	            {
	            	EcuInstance ecuInstance = framePort.getCommunicationConnector().getEcuInstance();
					if(!ecuInstanceList.contains(ecuInstance)){
						continue;
					}
	            	Ecu ecu = addEcu(IdentifiableUtil30.getFullyQualifiedName(ecuInstance),ecuInstance);
					// One pattern gives a plain frame. Several give a composite frame, for example
					// a PDU with both cyclic and event-controlled timing, or two PDUs each with a
					// cyclic timing.
					if(schedulings.size() == 1){
						addFrame(IdentifiableUtil30.getFullyQualifiedName(ft),id,dlc,schedulings.get(0),ecu,bus,frame);
					}
					else{
		            	addCompositeFrame(IdentifiableUtil30.getFullyQualifiedName(ft),id,dlc,schedulings,ecu,bus,frame);						
					}
	            }
			}
		}
	}

	/**
	 * Finds SignalIPdus of a Frame.<p>
	 * @param frame
	 * @return the list of SignalIPdus of a Frame
	 */
	private List<SignalIPdu> findSignalIPdus(Frame frame)
	{
		List<SignalIPdu> pdus = new ArrayList<SignalIPdu>();
		// Non-signal PDUs are dropped, and the order follows the frame's mappings.
		for(PduToFrameMapping pduToFrameMapping : frame.getPduToFrameMappings()){
			Pdu pdu = pduToFrameMapping.getPdu();
			if(pdu instanceof SignalIPdu){
				pdus.add((SignalIPdu)pdu);
			}
		}
		return pdus;
	}

	/**
	 * gets scheduling informations.<p>
	 * @param signalIPdus
	 * @param iPduTriggerings
	 * @param simulationDuration
	 * @return the list of frame patterns found for the SignalIPdus
	 */
	private List<FramePattern> getSchedulingInfos(List<SignalIPdu> signalIPdus,
			List<IPduTriggering> iPduTriggerings,double simulationDuration) 
	{
		// Patterns from all PDUs of the frame go into this single list, so its size decides plain
		// versus composite frame in the constructor.
		List<FramePattern> schedulings = new ArrayList<FramePattern>();
		/** Search modes in IPduTriggering */
		for(SignalIPdu signalIPdu : signalIPdus){
			// Each triggering whose I-PDU equals this PDU contributes, so a PDU triggered more
			// than once yields patterns from each triggering.
			for(IPduTriggering iPduTriggering : iPduTriggerings){
				if(signalIPdu.equals(iPduTriggering.getIPdu())){
					IPduTiming timingRequirement = iPduTriggering.getTimingRequirement();
					// A triggering without a timing requirement adds nothing.
					if(timingRequirement != null){
						/** Determines periodic scheduling */
						CyclicTiming cyclicTiming = timingRequirement.getCyclicTiming();
						if(cyclicTiming != null){
							TimeRangeType repeatingTime = cyclicTiming.getRepeatingTime();
							Double repeatingValue = repeatingTime.getValue();
							TimeRangeType startingTime = cyclicTiming.getStartingTime();
							Double startingValue = startingTime != null ? startingTime.getValue() : null;
							if (repeatingValue != null) {
								if (startingValue != null) {
									// With a repeating value of 0.1 and no starting time, the next
									// branch gives CyclicPattern(0.1, 0). A repeating value of
									// null adds nothing.
									schedulings.add(new CyclicPattern(repeatingValue,startingValue));
								} else {
									schedulings.add(new CyclicPattern(repeatingValue,0));
								}
							}
						}
						/** Determines event-controlled scheduling */
						EventControlledTiming eventControlledTiming = timingRequirement.getEventControlledTiming();
						// Cyclic and event-controlled timing are not exclusive, so one requirement
						// can add two patterns.
						if(eventControlledTiming != null){
							TimeRangeType debounceTime = eventControlledTiming.getDebounceTime();
							Double minimumDelay = debounceTime != null ? debounceTime.getValue() : null;
							if (minimumDelay != null) {
								if (simulationDuration != 0.0) {
									// The second argument scales with the run, for example a
									// duration of 5.0 gives 0.05. A duration of exactly 0.0 uses
									// the constant 10 instead.
									schedulings.add(new TriggeredPattern(minimumDelay,simulationDuration / 100));
								} else {
									schedulings.add(new TriggeredPattern(minimumDelay,10));		
								}
								// Skips the zero-delay pattern below. A missing debounce time, or
								// one with a null value, falls through to it and gets delay 0.
								continue;
							}
							// Reached only when the debounce time or its value is missing, so the
							// minimum delay is 0.
							if (simulationDuration != 0.0) {
								schedulings.add(new TriggeredPattern(0,simulationDuration / 100));		
							} else {
								schedulings.add(new TriggeredPattern(0,10));		
							}
						}
					}
				}
			}
		}
		/** Search modes in SignalIPdu */
		if(!schedulings.isEmpty()){
			// The PDU timing specifications are read only when no triggering produced a pattern,
			// so the two sources are never mixed.
			return schedulings;
		} else {
			// This mirrors the first pass, but reads the PDU's own timing specification.
			for(SignalIPdu signalIPdu : signalIPdus){
				IPduTiming timingRequirement = signalIPdu.getIPduTimingSpecification();
				if(timingRequirement != null){
					/** Determines periodic scheduling */
					CyclicTiming cyclicTiming = timingRequirement.getCyclicTiming();
					if(cyclicTiming != null){
						TimeRangeType repeatingTime = cyclicTiming.getRepeatingTime();
						Double repeatingValue = repeatingTime.getValue();
						TimeRangeType startingTime = cyclicTiming.getStartingTime();
						Double startingValue = startingTime != null ? startingTime.getValue() : null;
						if (repeatingValue != null) {
							if (startingValue != null) {
								schedulings.add(new CyclicPattern(repeatingValue,startingValue));
							} else {
								schedulings.add(new CyclicPattern(repeatingValue,0));
							}
						}
					}
					/** Determines event-controlled scheduling */
					EventControlledTiming eventControlledTiming = timingRequirement.getEventControlledTiming();
					if(eventControlledTiming != null){
						TimeRangeType debounceTime = eventControlledTiming.getDebounceTime();
						// Unlike the first pass, a debounce time whose value is null adds no
						// pattern here, because the continue below still skips the zero-delay
						// case.
						if (eventControlledTiming.getDebounceTime() != null) {
							Double minimumDelay = debounceTime.getValue();
							if (minimumDelay != null) {
								if (simulationDuration != 0.0) {
									schedulings.add(new TriggeredPattern(minimumDelay,simulationDuration / 100));		
								} else {
									schedulings.add(new TriggeredPattern(minimumDelay,10));		
								}						
							}
							continue;
						}
						// Only a missing debounce time reaches this zero-delay pattern.
						if (simulationDuration != 0.0) {
							schedulings.add(new TriggeredPattern(0,simulationDuration / 100));		
						} else {
							schedulings.add(new TriggeredPattern(0,10));		
						}
					}
				}
			}
		}
		// May be empty, which the constructor treats as missing scheduling.
		return schedulings;
	}

}
