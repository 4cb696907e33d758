/*
 * Builds a text report of bus, ECU and frame statistics by copying values from a ResultDescription
 * into public fields and calling the inherited printTemplate once per row. Each FOR_ method walks
 * one collection, sets the fields for one item, then calls printTemplate, so the fields hold only
 * the current row and the next item overwrites them. Fields such as bus_name, nb_frames, period
 * and bus_time are shared between sections, so a section that does not assign a field leaves the
 * previous row's value in place. Path-like names are shortened: ECUs and frames to their last
 * segment, buses to at most their last two.
 */
package com.sellaro.aperf.core;

import com.sellaro.aperf.util.ResultDescription;
import com.sellaro.aperf.util.ResultDescription.BusInterfaceStats;
import com.sellaro.aperf.util.ResultDescription.BusStats;
import com.sellaro.aperf.util.ResultDescription.FrameStats;
import com.sellaro.aperf.util.ResultDescription.FrameStats.BusDesc;
import com.geensys.ab.common.io.TemplatePrinter;
import com.giotto.simarchiauto.SystemDescription;
import com.giotto.simarchiauto.SystemDescription.CompositePattern;
import com.giotto.simarchiauto.SystemDescription.CyclicPattern;
import com.giotto.simarchiauto.SystemDescription.FramePattern;
import com.giotto.simarchiauto.SystemDescription.SDBus;
import com.giotto.simarchiauto.SystemDescription.SDFrame;
import com.giotto.simarchiauto.SystemDescription.TriggeredPattern;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;

import org.eclipse.core.resources.IProject;

public class APerfReportPrinter extends TemplatePrinter {

	/**
	 * Source of all buses, ECUs, frames and their statistics; set once in the constructor and only
	 * read afterwards.
	 */
	private ResultDescription resultDescription;
	/**
	 * Only the project's name is kept, in Project; the writer is passed to TemplatePrinter.
	 */
	public APerfReportPrinter(IProject project, StringWriter writer, ResultDescription resultDescription) throws IOException {
		super(writer);
		Project = project.getName();
		this.resultDescription = resultDescription;
	}

	public String Project;
	/**
	 * Read from the JVM system property when the printer is built; null if that property is unset.
	 */
	public String author = System.getProperty("user.name");
	/**
	 * Returns a new Date on each call, so two calls during one report can give different times.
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
	 * One printTemplate call per bus, in the order getBuses returns them; busStats is used without
	 * a null check, so a bus without stats throws NullPointerException at getNbArbitrations.
	 */
	public void FOR_BUSES() {
		for (SDBus bus : resultDescription.getBuses()) {
			BusStats busStats = resultDescription.getBusStats(bus);
			String name = bus.getName();
			this.bus = name;
			// Two slash positions pick the shown name: for "net/can/B1" lastIndex is 7 and
			// prevIndex is 3, giving "can/B1"; for "can/B1" prevIndex is -1, so only "B1" remains;
			// a name with no slash is used whole.
			int lastIndex = name.lastIndexOf('/');
			int prevIndex = -1;
			if(lastIndex != -1)
				prevIndex = name.substring(0, lastIndex).lastIndexOf('/');
			bus_name = prevIndex != -1 ? name.substring(prevIndex+1) : lastIndex != -1 ?  name.substring(lastIndex+1) : name;
			// The cast drops any fractional part of the speed.
			speed = (int) bus.getSpeed();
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
	 * Emits one row per bus interface of each ECU; ecu and ecu_name stay fixed across that ECU's
	 * rows while bus_interface and buffer_size change per row.
	 */
	public void FOR_ECUS() {
		for (SystemDescription.Ecu ecu : resultDescription.getEcus()) {
			List<BusInterfaceStats> bisList = resultDescription.getBusInterfaceStats(ecu);
			// nb_interfaces never drops below 1, yet an ECU with an empty list gets no
			// printTemplate call at all.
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
				// Same two-segment shortening as in FOR_BUSES: "net/can/B1" becomes "can/B1".
				this.bus_interface = prevIndex != -1 ? name.substring(prevIndex+1) : lastIndex != -1 ?  name.substring(lastIndex+1) : name;
				this.buffer_size = bis.getBufferSize();
				printTemplate();
			}
		}
	}

	/**
	 * Shared between FOR_ECUS, which sets it true for each ECU, and ECU_COLUMN, which clears it.
	 */
	boolean first = true;
	/**
	 * Calls printTemplate only on its first call after the flag was set; later calls do nothing
	 * until FOR_ECUS moves to the next ECU.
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
	 * Filters getFrames down to cyclic patterns; other frames are skipped without touching any
	 * field.
	 */
	public void FOR_CYCLIC_FRAMES() {
		for (SDFrame frame : resultDescription.getFrames()) {
			FramePattern framePattern = frame.getFramePattern();
			if(framePattern instanceof CyclicPattern) {
				CyclicPattern cyclicFrame = (CyclicPattern) framePattern;
				String name = frame.getName();
				this.frame = frame.getName();
				int lastIndex = name.lastIndexOf('/');
				this.frame_name = lastIndex != -1 ? name.substring(lastIndex+1) : name;
				this.frame_id = frame.getId();
				name = frame.getSourceEcu().getName();
				lastIndex = name.lastIndexOf('/');
				this.source_ecu = lastIndex != -1 ? name.substring(lastIndex+1) : name;
				name = frame.getBus().getName();
				lastIndex = name.lastIndexOf('/');
				int prevIndex = -1;
				if(lastIndex != -1)
					prevIndex = name.substring(0, lastIndex).lastIndexOf('/');
				this.bus_name = prevIndex != -1 ? name.substring(prevIndex+1) : lastIndex != -1 ?  name.substring(lastIndex+1) : name;
				this.dlc = frame.getDlc();
				// Scaling by 1000, casting and dividing by 1000.0 truncates toward zero to three
				// decimals: 12.34567 gives 12345, then 12.345; scaled values beyond int range are
				// clamped by the cast.
				this.period = (int)(cyclicFrame.getPeriod() * 1000 ) / 1000.0;
				this.offset = (int)(cyclicFrame.getOffset() * 1000 ) / 1000.0;

				// Find stats of the frame
				FrameStats frameStats = resultDescription.getStatsOfFrame(frame);
				// A frame without stats still gets a row, with nb_frames and both times set to
				// zero rather than left from the previous row.
				if(frameStats != null) {
					this.nb_frames = frameStats.getNbFrames();
					// The lookup uses the frame's full bus name, not the shortened bus_name.
					BusDesc busDesc = frameStats.getBusDesc(frame.getBus().getName());
					if(busDesc != null) {
						this.bus_time = (int)(busDesc.getBusTime() * 1000) / 1000.0;
						this.total_bus_time = (int)(busDesc.getTotalBusTime() * 1000) / 1000.0;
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
		// Same row layout as the cyclic section, but period and offset are not assigned here, so
		// they keep whatever an earlier row set.
		for (SDFrame frame : resultDescription.getFrames()) {
			FramePattern framePattern = frame.getFramePattern();
			if(framePattern instanceof TriggeredPattern) {
				TriggeredPattern triggeredFrame = (TriggeredPattern) framePattern;
				String name = frame.getName();
				this.frame = frame.getName();
				int lastIndex = name.lastIndexOf('/');
				this.frame_name = lastIndex != -1 ? name.substring(lastIndex+1) : name;
				this.frame_id = frame.getId();
				name = frame.getSourceEcu().getName();
				lastIndex = name.lastIndexOf('/');
				this.source_ecu = lastIndex != -1 ? name.substring(lastIndex+1) : name;
				name = frame.getBus().getName();
				lastIndex = name.lastIndexOf('/');
				int prevIndex = -1;
				if(lastIndex != -1)
					prevIndex = name.substring(0, lastIndex).lastIndexOf('/');
				this.bus_name = prevIndex != -1 ? name.substring(prevIndex+1) : lastIndex != -1 ?  name.substring(lastIndex+1) : name;
				this.dlc = frame.getDlc();
				// Delta times are copied as returned, with no three-decimal truncation.
				this.min_delta_t = triggeredFrame.getMinDeltaT();
				this.max_delta_t = triggeredFrame.getMaxDeltaT();

				// Find stats of the frame
				FrameStats frameStats = resultDescription.getStatsOfFrame(frame);
				if(frameStats != null) {
					this.nb_frames = frameStats.getNbFrames();
					BusDesc busDesc = frameStats.getBusDesc(frame.getBus().getName());
					if(busDesc != null) {
						this.bus_time = (int)(busDesc.getBusTime() * 1000) / 1000.0;
						this.total_bus_time = (int)(busDesc.getTotalBusTime() * 1000) / 1000.0;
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
		// Handles composite patterns, whose sub-patterns fill the cyclic and triggered fields of
		// one row.
		for (SDFrame frame : resultDescription.getFrames()) {
			FramePattern framePattern = frame.getFramePattern();
			if(framePattern instanceof CompositePattern) {
				String name = frame.getName();
				this.frame = frame.getName();
				int lastIndex = name.lastIndexOf('/');
				this.frame_name = lastIndex != -1 ? name.substring(lastIndex+1) : name;
				this.frame_id = frame.getId();
				name = frame.getSourceEcu().getName();
				lastIndex = name.lastIndexOf('/');
				this.source_ecu = lastIndex != -1 ? name.substring(lastIndex+1) : name;
				name = frame.getBus().getName();
				lastIndex = name.lastIndexOf('/');
				int prevIndex = -1;
				if(lastIndex != -1)
					prevIndex = name.substring(0, lastIndex).lastIndexOf('/');
				this.bus_name = prevIndex != -1 ? name.substring(prevIndex+1) : lastIndex != -1 ?  name.substring(lastIndex+1) : name;
				this.dlc = frame.getDlc();
				CompositePattern compositePattern = (CompositePattern) framePattern;
				// Each sub-pattern overwrites its fields, so with two cyclic sub-patterns the
				// later one wins; a kind with no sub-pattern leaves its fields as an earlier frame
				// set them.
				for (FramePattern fp : compositePattern.getPatterns()) {
					if(fp instanceof CyclicPattern) {
						// Offset and period are copied as returned, with no truncation.
						this.offset = ((CyclicPattern)fp).getOffset();
						this.period = ((CyclicPattern)fp).getPeriod();
					} else if(fp instanceof TriggeredPattern) {
						this.min_delta_t = ((TriggeredPattern)fp).getMinDeltaT();
						this.max_delta_t = ((TriggeredPattern)fp).getMaxDeltaT();
					}
				}

				// Find stats of the frame
				FrameStats frameStats = resultDescription.getStatsOfFrame(frame);
				if(frameStats != null) {
					this.nb_frames = frameStats.getNbFrames();
					BusDesc busDesc = frameStats.getBusDesc(frame.getBus().getName());
					if(busDesc != null) {
						this.bus_time = (int)(busDesc.getBusTime() * 1000) / 1000.0;
						this.total_bus_time = (int)(busDesc.getTotalBusTime() * 1000) / 1000.0;
					} else {
						this.bus_time = 0;
						this.total_bus_time = 0;
					}
				} else {
					this.nb_frames = 0;
					this.bus_time = 0;
					this.total_bus_time = 0;
				}
				// One row per composite frame, after the stats lookup resolves nb_frames and the
				// bus times.
				printTemplate();
			}
		}
	}
}
