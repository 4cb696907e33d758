package com.sellaro.aperf.core;

import com.sellaro.aperf.util.ResultDescription;
import com.geensys.ab.common.io.TemplatePrinter;
import com.giotto.simarchiauto.SystemDescription;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.eclipse.core.resources.IProject;

/**
 * This class contains fields that can be called inside a template file.
 * Such files describe the way the document will be created.
 * These same fields will also be updated during generation
 */
public class APerfDocumentationPrinter extends TemplatePrinter {

	/**
	 * Source of every bus, ECU, frame and statistic that the FOR_ loops walk.
	 */
	private ResultDescription resultDescription;
	
	public APerfDocumentationPrinter(IProject project, String outputFileName, ResultDescription resultDescription) throws IOException {
		super(outputFileName);
		// Set once here and never changed by the loops, so every repeated block shows the same
		// project name.
		this.Project = project.getName();
		this.resultDescription = resultDescription;
	}
	
	/**
	 * Relative path, so the document's image folder must sit next to the output file.
	 */
	public String topology_diagram = "APerf_Document_files/TopologyDiagram.jpg";
	/**
	 * Taken from the JVM user.name property when the printer is built.
	 */
	public String author = System.getProperty("user.name");
	
    /**
     * Get current date (used in template file)
     */
    public Date date() {
    	// A new Date on each call, so each use in the template shows the time of that call.
    	return new Date();
    }
    
    public String Project;
    public String bus;
    public String bus_name;
    public int nb_arbitrations;
    public int speed;
    public int nb_frames; //number of simulated frames
    
    //loop for buses
    public void FOR_BUSES()
    {
    	// for each bus
    	for (SystemDescription.SDBus bus : resultDescription.getBuses()) {
    		
    		// Used without a null check, so getBusStats must return stats for every bus from
    		// getBuses().
    		ResultDescription.BusStats busStats = resultDescription.getBusStats(bus);
    		
    		String name;    		
    		//bus name
    		name = bus.getName();
    		// bus holds the full name and bus_name a shortened form.
    		this.bus = name;
    		int pos1 = name.lastIndexOf('/');
    		int pos2 = -1;
    		if (pos1 != -1) {
    			pos2 = name.substring(0, pos1).lastIndexOf('/');
    		}
    		// Keeps the last two path segments: "a/b/c" gives "b/c", "b/c" gives "c", and a name
    		// without '/' stays whole.
    		this.bus_name = (pos2 != -1)? name.substring(pos2+1) : (pos1 != -1)? name.substring(pos1+1) : name;
    		
    		//speed
    		this.speed = (int)bus.getSpeed();
    		
    		//nb arbitrations and nb frames
    		nb_arbitrations = busStats.getNbArbitrations();
    		nb_frames = busStats.getNbFrames();
    		
    		//re-print the template text
			this.printTemplate();
    	}
    }

    public int nb_interfaces;
    public String ecu;
    public String ecu_name;
    public String bus_interface;
    public int buffer_size;
    
    //loop for each ECU (+  ecu column in bus interface table)
    public void FOR_ECUS()
    {
    	// for each ECU
    	for (SystemDescription.Ecu ecu : resultDescription.getEcus()) {
    		
    		//some ecus do not have a bus interface, so count them as having one
    		List<ResultDescription.BusInterfaceStats> bisList = resultDescription.getBusInterfaceStats(ecu);
    		// Never 0. An ECU with no bus interface still gets 1, but the inner loop then prints
    		// no row for it.
    		nb_interfaces = (bisList.size() > 0)? bisList.size() : 1;
    		
    		String name;
    		
    		//ecu name
    		name = ecu.getName();
    		this.ecu = name;
    		int pos = name.lastIndexOf('/');
    		// Unlike bus names, only the last path segment is kept.
    		this.ecu_name = (pos != -1)? name.substring(pos+1) : name;
    		
    		// Reset for each ECU, so ECU_COLUMN can print once per ECU.
    		first = true;
    		
    		//for each bis
    		for (ResultDescription.BusInterfaceStats bis : bisList) {
    			
    			//bus interface name (= bus name)
    			name = bis.getBus().getName();
    			pos = name.lastIndexOf('/');
    			int pos2 = -1;
    			if (pos != -1) {
    				pos2 = name.substring(0, pos).lastIndexOf('/');
    			}
    			// Same two-segment shortening as bus_name in FOR_BUSES.
    			this.bus_interface = (pos2 != -1)? name.substring(pos2+1) : (pos != -1)? name.substring(pos+1) : name;
    			
        		//buffer size
        		this.buffer_size = bis.getBufferSize();
    			
        		//re-print the template text
    			this.printTemplate();
    		}
    	}
    }
    
    boolean first = true;
    
    /**
     * Prints its template text only on the first call after first is reset, then ignores later
     * calls until the next ECU.
     */
    public void ECU_COLUMN()
    {
    	if(first) {
    		this.printTemplate();
    		first = false;
    	}
    }
    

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
    
    //loop for each cyclic frames
    public void FOR_CYCLIC_FRAMES()
    {
    	// for each frame
    	for (SystemDescription.SDFrame frame : resultDescription.getFrames()) {
    		
    		SystemDescription.FramePattern framePattern = frame.getFramePattern();
    		
    		//select only cyclic patterns
    		if (!(framePattern instanceof SystemDescription.CyclicPattern)) { continue; }

    		SystemDescription.CyclicPattern cyclicFrame = (SystemDescription.CyclicPattern) framePattern;
    		
    		String name;
    		
    		//frame name
    		name = frame.getName();
    		this.frame = frame.getName();
    		int pos = name.lastIndexOf('/');
    		// Only the last segment: "a/b/f" gives "f".
    		this.frame_name = (pos != -1)? name.substring(pos+1) : name;
    		
    		//frame id
    		this.frame_id = frame.getId();
    		
    		//source ecu name
    		name = frame.getSourceEcu().getName();
    		pos = name.lastIndexOf('/');
    		// Only the last segment of the source ECU name.
    		this.source_ecu = (pos != -1)? name.substring(pos+1) : name;
    		
    		//bus name
    		name = frame.getBus().getName();
    		pos = name.lastIndexOf('/');
    		int pos2 = -1;
    		if (pos != -1) {
    			pos2 = name.substring(0, pos).lastIndexOf('/');
    		}
    		// Two last segments, the same as in FOR_BUSES.
    		this.bus_name = (pos2 != -1)? name.substring(pos2+1) : (pos != -1)? name.substring(pos+1) : name;
    		
    		//dlc
    		this.dlc = frame.getDlc();
    		
    		//time 
    		//NB: the values are truncated to 3 decimals by multiplying by 1000,
    		//    casting to int and dividing by 1000 again
    		this.period = (int)(cyclicFrame.getPeriod()*1000) / 1000.0;
    		this.offset = (int)(cyclicFrame.getOffset()*1000) / 1000.0;
    		
    		//simulation statistics
    		ResultDescription.FrameStats frameStats = resultDescription.getStatsOfFrame(frame);
    		if (frameStats != null) {
    			this.nb_frames = frameStats.getNbFrames();
    			// Looked up by the frame's full bus name, not by the shortened bus_name.
    			ResultDescription.FrameStats.BusDesc busDesc = frameStats.getBusDesc(frame.getBus().getName());
    			if (busDesc != null) {
    				// Same three-decimal truncation as period and offset.
    				this.bus_time = (int)(busDesc.getBusTime()*1000) / 1000.0;
    				// This field is declared further down with FOR_MIXED_FRAMES and is shared by
    				// both loops.
    				this.total_bus_time = (int)(busDesc.getTotalBusTime()*1000) / 1000.0;
    			} else {
    				this.bus_time = 0.0;
    				this.total_bus_time = 0.0;
    			}
    		} else {
    			this.nb_frames = 0;
    			this.bus_time = 0.0;
    			this.total_bus_time = 0.0;
    		}
    		
    		//re-print the template text
			this.printTemplate();
    	}
    }
    
    //loop for each triggered frames
    public void FOR_TRIGGERED_FRAMES()
    {
    	// for each frame
    	for (SystemDescription.SDFrame frame : resultDescription.getFrames()) {
    		
    		SystemDescription.FramePattern framePattern = frame.getFramePattern();
    		
    		//select only triggered patterns
    		if (!(framePattern instanceof SystemDescription.TriggeredPattern)) { continue; }
    		
    		SystemDescription.TriggeredPattern triggeredFrame = (SystemDescription.TriggeredPattern) framePattern;
    		
    		String name;
    		
    		//frame name
    		name = frame.getName();
    		this.frame = frame.getName();
    		int pos = name.lastIndexOf('/');
    		this.frame_name = (pos != -1)? name.substring(pos+1) : name;

    		//frame id
    		this.frame_id = frame.getId();
    		
    		//source ecu name
    		name = frame.getSourceEcu().getName();
    		pos = name.lastIndexOf('/');
    		this.source_ecu = (pos != -1)? name.substring(pos+1) : name;
    		
    		//bus name
    		name = frame.getBus().getName();
    		pos = name.lastIndexOf('/');
    		int pos2 = -1;
    		if (pos != -1) {
    			pos2 = name.substring(0, pos).lastIndexOf('/');
    		}
    		this.bus_name = (pos2 != -1)? name.substring(pos2+1) : (pos != -1)? name.substring(pos+1) : name;
    		
    		//dlc
    		this.dlc = frame.getDlc();
    		
    		//time 
    		this.min_delta_t = triggeredFrame.getMinDeltaT();
    		this.max_delta_t = triggeredFrame.getMaxDeltaT();
    		
    		//simulation statistics
    		ResultDescription.FrameStats frameStats = resultDescription.getStatsOfFrame(frame);
    		if (frameStats != null) {
    			this.nb_frames = frameStats.getNbFrames();
    		} else {
    			this.nb_frames = 0;
    		}
    		
    		//re-print the template text
			this.printTemplate();
    	}
    }
    
    public double total_bus_time;
    //loop for each mixed frames
    public void FOR_MIXED_FRAMES()
    {
    	// for each frame
    	for (SystemDescription.SDFrame frame : resultDescription.getFrames()) {
    		
    		SystemDescription.FramePattern framePattern = frame.getFramePattern();
    		
    		//select only composite patterns
    		if (!(framePattern instanceof SystemDescription.CompositePattern)) { continue; }
    		
    		String name;
    		
    		//frame name
    		name = frame.getName();
    		this.frame = frame.getName();
    		int pos = name.lastIndexOf('/');
    		this.frame_name = (pos != -1)? name.substring(pos+1) : name;

    		//frame id
    		this.frame_id = frame.getId();
    		
    		//source ecu name
    		name = frame.getSourceEcu().getName();
    		pos = name.lastIndexOf('/');
    		this.source_ecu = (pos != -1)? name.substring(pos+1) : name;
    		
    		//bus name
    		name = frame.getBus().getName();
    		pos = name.lastIndexOf('/');
    		int pos2 = -1;
    		if (pos != -1) {
    			pos2 = name.substring(0, pos).lastIndexOf('/');
    		}
    		this.bus_name = (pos2 != -1)? name.substring(pos2+1) : (pos != -1)? name.substring(pos+1) : name;
    		
    		//dlc
    		this.dlc = frame.getDlc();
    		
    		//time 
    		SystemDescription.CompositePattern compositePattern = (SystemDescription.CompositePattern) framePattern;
    		// If several sub-patterns have the same kind, the last one wins. A kind that is absent
    		// leaves the field with its value from an earlier frame.
    		for (SystemDescription.FramePattern fp : compositePattern.getPatterns()) {
    			if (fp instanceof SystemDescription.CyclicPattern) {
	    			// Not truncated here, unlike in FOR_CYCLIC_FRAMES.
	    			this.offset = ((SystemDescription.CyclicPattern)fp).getOffset();
	    			this.period = ((SystemDescription.CyclicPattern)fp).getPeriod();
    			} else if (fp instanceof SystemDescription.TriggeredPattern) {
	    			this.min_delta_t = ((SystemDescription.TriggeredPattern)fp).getMinDeltaT();
		    		this.max_delta_t = ((SystemDescription.TriggeredPattern)fp).getMaxDeltaT();
    			}
    		}
    		
    		//simulation statistics
    		ResultDescription.FrameStats frameStats = resultDescription.getStatsOfFrame(frame);
    		if (frameStats != null) {
    			this.nb_frames = frameStats.getNbFrames();
    		} else {
    			this.nb_frames = 0;
    		}
    		
    		//re-print the template text
			this.printTemplate();
    	}
    }
    
    public String transmission_delay_chart;
    public String bus_load_chart;
    public String load_repartition_per_frame_chart;
    
    
    //loop for each bus (to visualize the charts)
    public void FOR_BUSES_DESCRIPTION()
    {
    	// for each bus
    	for (SystemDescription.SDBus bus : resultDescription.getBuses()) {

    		String  fullBusName = bus.getName();
    		String  busName     = "";
    		
    		if(fullBusName.lastIndexOf('/') != -1) {
    			busName = fullBusName.substring(fullBusName.lastIndexOf('/') + 1);  	
    		}
    		else {
    			busName = fullBusName;
    		}

			// Chart file names are built from busName, so each bus points to its own three images.
			transmission_delay_chart =  "APerf_Document_files/"+ busName +"_TransmissionDelay.jpg";
			bus_load_chart = "APerf_Document_files/"+ busName + "_BusLoad.jpg";
			load_repartition_per_frame_chart = "APerf_Document_files/"+ busName + "_LoadRepartition.jpg";
			
			//re-print the template text
			this.printTemplate();
    	}
    }
}
