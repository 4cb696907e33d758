/*
 * Builds a text report of bus, ECU and frame statistics from a ResultDescription2 and the Bus, ECU
 * and Frame model objects, copying values into public fields and calling the inherited
 * printTemplate once per row. Each FOR_ method walks one collection, fills the fields for one item
 * and prints, so fields hold only the current row until the next item overwrites them. Fields such
 * as bus_name, nb_frames, period and bus_time are shared by several sections, and any field a
 * section leaves unassigned keeps the previous row's value. ECU and frame names are cut to their
 * last path segment, bus names to at most their last two.
 */
package com.sellaro.aperf.core;

import com.sellaro.aperf.util.ResultDescription2;
import com.sellaro.aperf.util.ResultDescription2.BusInterfaceStats;
import com.sellaro.aperf.util.ResultDescription2.BusStats;
import com.sellaro.aperf.util.ResultDescription2.FrameStats;
import com.sellaro.aperf.util.ResultDescription2.FrameStats.BusDesc;
import com.geensys.ab.common.io.TemplatePrinter;

import embedded.system.kernel.m2.Bus;
import embedded.system.kernel.m2.CompositeTrigger;
import embedded.system.kernel.m2.CyclicTrigger;
import embedded.system.kernel.m2.ECU;
import embedded.system.kernel.m2.EventTrigger;
import embedded.system.kernel.m2.Frame;
import embedded.system.kernel.m2.Trigger;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;

import org.eclipse.core.resources.IProject;

public class APerfReportPrinter2 extends TemplatePrinter {

	/**
	 * Source of all buses, ECUs, frames and their statistics; assigned once in the constructor and
	 * only read afterwards.
	 */
	private ResultDescription2 resultDescription;
	/**
	 * Only the project's name is kept, in Project; the writer is handed to TemplatePrinter.
	 */
	public APerfReportPrinter2(IProject project, StringWriter writer, ResultDescription2 resultDescription) throws IOException {
		super(writer);
		Project = project.getName();
		this.resultDescription = resultDescription;
	}

	public String Project;
	/**
	 * Read from the JVM system property when the printer is built; null if it is unset.
	 */
	public String author = System.getProperty("user.name");
	/**
	 * Returns a new Date on each call, so repeated calls in one report can differ.
	 */
	public Date date() {
		return new Date();
	}

	// =======================================
	// Fill data of buses
	// =======================================
	public String bus;
	public String bus_name;
	public int nb_arbitrations;
	public int nb_frames;
	public int speed;
	/**
	 * One printTemplate call per bus, in getBuses order; busStats is dereferenced without a null
	 * check, so a bus lacking stats throws NullPointerException.
	 */
	public void FOR_BUSES() {
		for (Bus bus : resultDescription.getBuses()) {
			BusStats busStats = resultDescription.getBusStats(bus);
			String name = bus.getName();
			this.bus = name;
			// For "net/can/B1" lastIndex is 7 and prevIndex is 3, so bus_name is "can/B1";
			// "can/B1" has no earlier slash and gives "B1"; a name without any slash is used
			// whole.
			int lastIndex = name.lastIndexOf('/');
			int prevIndex = -1;
			if(lastIndex != -1)
				prevIndex = name.substring(0, lastIndex).lastIndexOf('/');
			bus_name = prevIndex != -1 ? name.substring(prevIndex+1) : lastIndex != -1 ?  name.substring(lastIndex+1) : name;
			// The speed is scaled before the cast, so 500 becomes 500000 and 19.2 becomes 19200.
			speed = (int) (bus.getSpeed() * 1000);
			nb_arbitrations = busStats.getNbArbitrations();
			nb_frames = busStats.getNbFrames();

			printTemplate();
		}
	}

	// =======================================
	// Fill data of ecus
	// =======================================
	public String ecu;
	public String ecu_name;
	public int nb_interfaces;
	public String bus_interface;
	public int buffer_size;
	/**
	 * One row per bus interface of each ECU; ecu and ecu_name stay fixed for that ECU's rows while
	 * bus_interface and buffer_size change.
	 */
	public void FOR_ECUS() {
		for (ECU ecu : resultDescription.getEcus()) {
			List<BusInterfaceStats> bisList = resultDescription.getBusInterfaceStats(ecu);
			// nb_interfaces is at least 1, but an ECU whose list is empty gets no printTemplate
			// call.
			nb_interfaces = bisList.size() > 0 ? bisList.size() : 1;
			String name = ecu.getName();
			this.ecu = name;
			int lastIndex = name.lastIndexOf('/');
			this.ecu_name = lastIndex != -1 ? name.substring(lastIndex+1) : name;
			// Reset for each ECU so that the next ECU_COLUMN call prints again for this ECU's
			// first interface row.
			first = true;
			for (BusInterfaceStats bis : bisList) {
				name = bis.getBus().getName();
				lastIndex = name.lastIndexOf('/');
				int prevIndex = -1;
				if(lastIndex != -1)
					prevIndex = name.substring(0, lastIndex).lastIndexOf('/');
				this.bus_interface = prevIndex != -1 ? name.substring(prevIndex+1) : lastIndex != -1 ?  name.substring(lastIndex+1) : name;
				this.buffer_size = bis.getBufferSize();
				printTemplate();
			}
		}
	}

	/**
	 * Set true by FOR_ECUS for each ECU and cleared by ECU_COLUMN after it prints.
	 */
	boolean first = true;
	/**
	 * Prints only on its first call after the flag was set; further calls do nothing until
	 * FOR_ECUS reaches the next ECU.
	 */
	public void ECU_COLUMN() {
		if (first) {
			printTemplate();
			first = false;
		}
	}

	// =======================================
	// Fill data of cyclic frames
	// =======================================
	public String frame;
	public String frame_name;
	public int frame_id;
	public String source_ecu;
	public int dlc;
	public String frame_pattern;
	public double period;
	public double offset;
	public double max_delta_t;
	public double min_delta_t;
	public double bus_time;
	public double total_bus_time;
	/**
	 * Filters getFrames to frames whose trigger is a CyclicTrigger; other frames leave all fields
	 * untouched.
	 */
	public void FOR_CYCLIC_FRAMES() {
		for (Frame frame : resultDescription.getFrames()) {
			// Period and offset come from the Frame itself, so the trigger is only type-tested,
			// never cast.
			if(frame.getTrigger() instanceof CyclicTrigger) {
				String name = frame.getName();
				this.frame = frame.getName();
				int lastIndex = name.lastIndexOf('/');
				this.frame_name = lastIndex != -1 ? name.substring(lastIndex+1) : name;
				this.frame_id = frame.getFrameId();
				name = frame.getEcu().getName();
				lastIndex = name.lastIndexOf('/');
				this.source_ecu = lastIndex != -1 ? name.substring(lastIndex+1) : name;
				name = frame.getBus().getName();
				lastIndex = name.lastIndexOf('/');
				int prevIndex = -1;
				if(lastIndex != -1)
					prevIndex = name.substring(0, lastIndex).lastIndexOf('/');
				this.bus_name = prevIndex != -1 ? name.substring(prevIndex+1) : lastIndex != -1 ?  name.substring(lastIndex+1) : name;
				this.dlc = frame.getDlc();
				// The stored values are divided by 1000, so a period of 2500 becomes 2.5.
				this.period = frame.getPeriod() / 1e3;
				this.offset = frame.getOffset() / 1e3;

				// Find stats of the frame
				FrameStats frameStats = resultDescription.getStatsOfFrame(frame);
				// A frame without stats still prints, with nb_frames and both times zeroed instead
				// of carried over from the previous row.
				if(frameStats != null) {
					this.nb_frames = frameStats.getNbFrames();
					// Looked up by the frame's full bus name, not the shortened bus_name.
					BusDesc busDesc = frameStats.getBusDesc(frame.getBus().getName());
					if(busDesc != null) {
						// The cast cuts the fraction before dividing: 2345.9 becomes 2345, then
						// 2.345.
						this.bus_time = (int)(busDesc.getBusTime()) / 1e3;
						this.total_bus_time = (int)(busDesc.getTotalBusTime()) / 1e3;
					} else {
						// Zero when stats exist but hold no entry for this frame's bus.
						this.bus_time = 0;
						this.total_bus_time = 0;
					}
				} else {
					this.nb_frames = 0;
					this.bus_time = 0;
					this.total_bus_time = 0;
				}
				printTemplate();
			}
		}
	}

	// =======================================
	// Fill data of triggered frames
	// =======================================
	public void FOR_TRIGGERED_FRAMES() {
		for (Frame frame : resultDescription.getFrames()) {
			Trigger framePattern = frame.getTrigger();
			// Only EventTrigger frames produce rows here; period and offset are not assigned, so
			// they keep an earlier row's values.
			if(framePattern instanceof EventTrigger) {
				EventTrigger triggeredFrame = (EventTrigger) framePattern;
				String name = frame.getName();
				this.frame = frame.getName();
				int lastIndex = name.lastIndexOf('/');
				this.frame_name = lastIndex != -1 ? name.substring(lastIndex+1) : name;
				this.frame_id = frame.getFrameId();
				name = frame.getEcu().getName();
				lastIndex = name.lastIndexOf('/');
				this.source_ecu = lastIndex != -1 ? name.substring(lastIndex+1) : name;
				name = frame.getBus().getName();
				lastIndex = name.lastIndexOf('/');
				int prevIndex = -1;
				if(lastIndex != -1)
					prevIndex = name.substring(0, lastIndex).lastIndexOf('/');
				this.bus_name = prevIndex != -1 ? name.substring(prevIndex+1) : lastIndex != -1 ?  name.substring(lastIndex+1) : name;
				this.dlc = frame.getDlc();
				// Inter-arrival times are copied as returned into the delta fields.
				this.min_delta_t = triggeredFrame.getMinInterArrivalTime();
				this.max_delta_t = triggeredFrame.getMaxInterArrivalTime();

				// Find stats of the frame
				FrameStats frameStats = resultDescription.getStatsOfFrame(frame);
				if(frameStats != null) {
					this.nb_frames = frameStats.getNbFrames();
					BusDesc busDesc = frameStats.getBusDesc(frame.getBus().getName());
					if(busDesc != null) {
						this.bus_time = (int)(busDesc.getBusTime()) / 1e3;
						this.total_bus_time = (int)(busDesc.getTotalBusTime()) / 1e3;
					} else {
						this.bus_time = 0;
						this.total_bus_time = 0;
					}
				} else {
					this.nb_frames = 0;
					this.bus_time = 0;
					this.total_bus_time = 0;
				}
				printTemplate();
			}
		}
	}

	// =======================================
	// Fill data of mixed frames
	// =======================================
	public void FOR_MIXED_FRAMES() {
		// Handles CompositeTrigger frames, whose child triggers fill the cyclic and event fields
		// of one row.
		for (Frame frame : resultDescription.getFrames()) {
			Trigger framePattern = frame.getTrigger();
			if(framePattern instanceof CompositeTrigger) {
				String name = frame.getName();
				this.frame = frame.getName();
				int lastIndex = name.lastIndexOf('/');
				this.frame_name = lastIndex != -1 ? name.substring(lastIndex+1) : name;
				this.frame_id = frame.getFrameId();
				name = frame.getEcu().getName();
				lastIndex = name.lastIndexOf('/');
				this.source_ecu = lastIndex != -1 ? name.substring(lastIndex+1) : name;
				name = frame.getBus().getName();
				lastIndex = name.lastIndexOf('/');
				int prevIndex = -1;
				if(lastIndex != -1)
					prevIndex = name.substring(0, lastIndex).lastIndexOf('/');
				this.bus_name = prevIndex != -1 ? name.substring(prevIndex+1) : lastIndex != -1 ?  name.substring(lastIndex+1) : name;
				this.dlc = frame.getDlc();
				CompositeTrigger compositePattern = (CompositeTrigger) framePattern;
				// Each child trigger overwrites its fields, so a later CyclicTrigger replaces an
				// earlier one; a trigger kind absent from the list leaves its fields as an earlier
				// frame set them.
				for (Trigger fp : compositePattern.getTriggers()) {
					if(fp instanceof CyclicTrigger) {
						// Offset and period are copied from the child trigger as returned.
						this.offset = ((CyclicTrigger)fp).getOffset();
						this.period = ((CyclicTrigger)fp).getPeriod();
					} else if(fp instanceof EventTrigger) {
						this.min_delta_t = ((EventTrigger)fp).getMinInterArrivalTime();
						this.max_delta_t = ((EventTrigger)fp).getMaxInterArrivalTime();
					}
				}

				// Find stats of the frame
				FrameStats frameStats = resultDescription.getStatsOfFrame(frame);
				if(frameStats != null) {
					this.nb_frames = frameStats.getNbFrames();
					BusDesc busDesc = frameStats.getBusDesc(frame.getBus().getName());
					if(busDesc != null) {
						// This truncates to an int before dividing by 1000, the same as the other
						// sections.
						this.bus_time = (int)(busDesc.getBusTime()) / 1e3;
						this.total_bus_time = (int)(busDesc.getTotalBusTime()) / 1e3;
					} else {
						this.bus_time = 0;
						this.total_bus_time = 0;
					}
				} else {
					this.nb_frames = 0;
					this.bus_time = 0;
					this.total_bus_time = 0;
				}
				// One row per composite frame, printed after the stats lookup settles nb_frames
				// and the bus times.
				printTemplate();
			}
		}
	}
}
