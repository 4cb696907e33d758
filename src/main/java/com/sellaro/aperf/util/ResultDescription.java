package com.sellaro.aperf.util;

import com.giotto.simarchiauto.SystemDescription;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.jfree.chart.JFreeChart;

/**
 * Class to get results of APerf analysis.
 */
public class ResultDescription extends SystemDescription {

	/** Comparator for sort the frames in the slower is first order*/
	public static Comparator<FrameStats> slowerFirst = new Comparator<FrameStats>(){
		@Override
		public int compare(FrameStats f1, FrameStats f2) {
			// A larger max sorts first, and equal maxima fall back to the larger average. For
			// example, maxima 5 and 3 give diff = 3 - 5 < 0, so the frame with 5 comes first.
			double diff =  f2.getMax() - f1.getMax();
			return diff>0 ? 1 : diff<0 ? -1 : (int)Math.signum(f2.getAverage()-f1.getAverage());
		}
	};

	/** Comparator for sort the frames in the faster is first order*/
	public static Comparator<FrameStats> fasterFirst = new Comparator<FrameStats>(){
		@Override
		public int compare(FrameStats f1, FrameStats f2) {
			// A smaller min sorts first, and equal minima fall back to the smaller average.
			// Math.signum gives -1, 0 or 1, so the int cast loses nothing.
			double diff =  f1.getMin() - f2.getMin();
			return diff>0 ? 1 : diff<0 ? -1 : (int)Math.signum(f1.getAverage()-f2.getAverage());
		}
	};

	/** Path of the csv file */
	private String filePath;

	/** content of the csv file */
	private String fileContent = null;

	/** List of frame stats */
	private List<FrameStats> frameStatsList;

	/** List of bus stats */
	private List<BusStats> busStatsList;

	/** List of bus interface stats */
	private List<BusInterfaceStats> busInterfaceStatsList;

	/**
	 * Constructor (opens the CSV file to build BusList, EcuList and FrameList of SystemDescription)
	 * 
	 * @param file the excel (.cvs) file
	 */
	public ResultDescription(IFile file)
	{
		super();
		IProject project = file.getProject();
		filePath = file.getLocation().toPortableString();

		// Read the file
		if (fileContent == null) {
			// The build steps below all read fileContent, so it has to be loaded before them.
			getFileContent ();
		}

		// Create the System Description from the .cvs file
		buildBusList (project);
		buildEcuList (project);
		buildFrameList (project);
	}

	/**
	 * Internal constructor
	 * 
	 * @param filePath the file path
	 */
	public ResultDescription(String filePath)
	{
		// Nothing is read or built here; the stats getters load the file the first time they are
		// called.
		super();
		this.filePath = filePath;
	}


	/**
	 * Build the BusList from .csv 
	 */
	private void buildBusList(IProject project)
	{
		// Each section starts at a line that equals its header exactly and runs until the first
		// empty line.
		final String START_IN = "SDBus;Name;Speed";
		boolean dataIn = false;
		// replace , to a point for the converter
		String localContent = fileContent.replace(',','.');

		// getFileContent ends every line with "\n", so the split lines carry no terminator and a
		// blank line comes out as an empty string.
		for (String line : localContent.split("\\n"))
		{			
			if (START_IN.equals(line))
				dataIn = true;
			else if ((dataIn == true) && (!line.isEmpty())) { // find the data
				// Commas were turned into dots above so decimal-comma numbers parse. This also
				// turns any comma inside a name into a dot.
				String fields[] = line.split(";");
				// create bus in the System Description
				if (fields.length == 3)
					addBus(fields[1], Double.valueOf(fields[2]), ModelAnalysis.eINSTANCE.findCommunicationCluster(project, fields[1]));
			}
			else if ((dataIn == true) && (line.isEmpty()))
			{
				dataIn=false;
				// Only the first Bus section in the file is read.
				return;	// exit the parsing method
			}
		}
	}

	/**
	 * Read Ecu list from .cvs 
	 */
	private void buildEcuList(IProject project)
	{
		final String START_IN = "Ecus;Name";
		boolean dataIn = false;

		// replace , to a point for the converter
		String localContent = fileContent.replace(',','.');

		for (String line : localContent.split("\\n"))
		{			
			if (START_IN.equals(line))
				dataIn = true;
			else if ((dataIn == true) && (!line.isEmpty())) {
				String fields[] = line.split(";");
				// create Ecu in the System Description
				if (fields.length == 2)
					addEcu(fields[1],ModelAnalysis.eINSTANCE.findEcuInstance(project, fields[1]));
			}
			else if ((dataIn == true) && (line.isEmpty()))
			{
				dataIn=false;
				// Only the first Ecu section in the file is read.
				return;	// exit the parsing method
			}
		}
	}


	/**
	 * Read frames from .csv
	 */
	private void buildFrameList (IProject project)
	{
		final String START_IN = "Frames;Name;Id;Source Ecu;SDBus;Dlc;FramePattern";
		boolean dataIn = false;

		// replace , to a point for the converter
		String localContent = fileContent.replace(',','.');

		for (String line : localContent.split("\\n"))
		{			
			// skip the START_IN lines
			if (START_IN.equals(line))
				dataIn = true;
			else if ((dataIn==true) && (!line.isEmpty()))	{
				// Fields 0 to 5 are fixed (label, name, id, source Ecu, bus, dlc). The Ecu and bus
				// are looked up by the names the earlier sections added.
				String fields[] = line.split(";");
				// create Frame in the System Description
				String name = fields[1];
				Integer id = Integer.valueOf(fields[2]);
				Ecu sourceEcu = getEcu(fields[3]);
				SDBus bus = getBus (fields[4]);
				Integer dlc = Integer.valueOf(fields[5]);

				// Look for the scheduling pattern of the frame
				List<FramePattern> schedulings = new ArrayList<FramePattern> ();
				// From index 6 the fields come in triples: a pattern name followed by two numbers.
				// A triple with an unknown pattern name is skipped along with its two values.
				for (int i=6; i<fields.length; i+=3) {
					String framePattern = fields[i];
					if (CYCLIC_PATTERN.equals(framePattern)) {
						schedulings.add(new CyclicPattern (Double.valueOf(fields[i+1]).doubleValue(), Double.valueOf(fields[i+2]).doubleValue()));
					}
					else if (TRIGGERED_PATTERN.equals(framePattern)) {
						schedulings.add(new TriggeredPattern (Double.valueOf(fields[i+1]).doubleValue(), Double.valueOf(fields[i+2]).doubleValue()));
					}									
				}
				// Exactly one pattern gives a plain frame. Zero patterns or several give a
				// composite frame, with an empty list in the zero case.
				if (schedulings.size() == 1) {
					addFrame(name, id, dlc, schedulings.get(0), sourceEcu, bus, ModelAnalysis.eINSTANCE.findFrameTriggering(project, name));
				}
				else {
					addCompositeFrame(name, id, dlc, schedulings, sourceEcu, bus, ModelAnalysis.eINSTANCE.findFrameTriggering(project, name));					
				}
			}
			else if ((dataIn==true) && (line.isEmpty())) 
			{
				dataIn=false;
				return; 
			}		
		}
	}

	/**
	 * Getter of the file content.
	 * 
	 * @return the file content
	 */
	public String getFileContent () {
		// The file is read only once. After a read failure, whatever was gathered, possibly an
		// empty string, is kept and never retried.
		if (fileContent == null) {
			StringBuffer buf = new StringBuffer ();
			try {
				File csv = new File(filePath);
				FileInputStream fis = new FileInputStream(csv);
				String line = null;
				// readLine strips "\n", "\r" or "\r\n", so the stored content always uses "\n"
				// whatever the file's line endings.
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
				try {
					line = reader.readLine();
					while (line != null) {
						buf.append(line+"\n");
						line = reader.readLine();
					}
				} finally {
					reader.close();
					fis.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			fileContent = buf.toString();
		}
		return fileContent;
	}

	/**
	 * Getter of the number of frame in the results
	 * 
	 * @return the number of frame in the results
	 */
	public int findNbFrame () {
		// This counts rows in the frame statistics section, not frames in the description.
		return getFrameStats(null).size();
	}

	/**
	 * Getter of the frame statistics of the records. The List of statistics is sorted by the comparator given in parameter.
	 * 
	 * @param comparator the comparator to sort the list
	 * @return the list of frame statistics
	 */
	public List<FrameStats> getFrameStats (Comparator<FrameStats> comparator)
	{
		if (fileContent == null) {
			getFileContent ();
		}
		// The section is parsed on the first call only, and later calls reuse the list.
		if (frameStatsList == null) {
			frameStatsList = new ArrayList<FrameStats> ();

			final String START_IN = "SDFrame Id;Min;Avg;Max;#Count;SDBus;Bustime;Totalbustime";
			boolean dataIn = false;

			// replace , to a point for the converter
			String localContent = fileContent.replace(',','.');

			for (String line : localContent.split("\\n"))
			{			
				// Unlike the build methods, the loop goes on past the blank line. A repeated
				// header later in the file would append its rows as well.
				if (START_IN.equals(line))
				{
					dataIn = true;
				}
				else if ((dataIn==true) && (!line.isEmpty()))
				{
					String fields[] = line.split(";");
					Integer id = Integer.valueOf(fields[0]);
					Double min = Double.valueOf(fields[1]);
					Double avg = Double.valueOf(fields[2]);
					Double max = Double.valueOf(fields[3]);
					Integer nbframes = Integer.valueOf(fields[4]);
					// getFrame returns null when the id is not in the description, so the stored
					// frame may be null.
					FrameStats frame = new FrameStats (id, min, avg, max, nbframes, getFrame(id));
					// Bus data comes in complete triples (name, busTime, totalBusTime) from index
					// 5, and leftover fields are ignored. For example, 10 fields give one triple
					// at 5 to 7, and fields 8 and 9 are dropped.
					for (int i=5; (i+2)<fields.length; i+=3) {
						frame.addBusDesc (fields[i], Double.valueOf(fields[i+1]), Double.valueOf(fields[i+2]));
					}
					frameStatsList.add (frame);
				}
				else if ((dataIn==true) && (line.isEmpty()))
				{
					dataIn=false;
				}		
			}
		}
		// A sort works on a copy so the cached list keeps file order. Without a comparator the
		// cached list itself is returned, so changes to it alter the cache.
		if (comparator != null) {
			ArrayList<FrameStats> localList = new ArrayList<FrameStats> (frameStatsList);
			Collections.sort(localList, comparator);
			return localList;
		}
		else
			return frameStatsList;
	}

	/**
	 * Getter of the frame statistics of frames which are in a bus. The List of statistics is sorted by the comparator given in parameter.
	 * 
	 * @param comparator the comparator to sort the list
	 * @return the list of frame statistics
	 */
	public List<FrameStats> getFrameStats (Comparator<FrameStats> comparator, SDBus bus)
	{
		// work on a copy so the cached list is left untouched
		List<FrameStats> frameStats = new ArrayList<FrameStats> (getFrameStats(comparator));
		// A frame is kept only if it has a BusDesc whose name equals the bus name exactly.
		Iterator<FrameStats> iterator = frameStats.iterator();
		while (iterator.hasNext())
		{
			FrameStats localFrameStats = iterator.next();
			if (localFrameStats.getBusDesc(bus.getName()) == null)
				iterator.remove();
		}
		return frameStats;
	}

	/**
	 * Getter of Frame stats of a given frame
	 * 
	 * @param frame the frame to get its statistics
	 * @return the Frame Statistic of the given frame
	 */
	public FrameStats getStatsOfFrame (SDFrame frame)
	{
		for (FrameStats fs : getFrameStats(null)) {
			// Frames are compared by identity, so only SDFrame objects held by this description
			// can match.
			if (frame == fs.getFrame())
				return fs;
		}
		return null;
	}

	/**
	 * Getter of the list of statistics of buses
	 * 
	 * @return the list of statistics of buses
	 */
	public List<BusStats> getBusStats ()
	{
		if (fileContent == null) {
			getFileContent ();
		}
		if (busStatsList == null) {
			busStatsList = new ArrayList<BusStats> ();

			final String START_IN = "Bus;Occupation;#Frames;#Arbitration";
			boolean dataIn = false;

			// replace , to a point for the converter
			String localContent = fileContent.replace(',','.');

			for (String line : localContent.split("\\n"))
			{			
				if (START_IN.equals(line))
				{
					dataIn = true;
				}
				else if ((dataIn==true) && (!line.isEmpty()))
				{
					String fields[] = line.split(";");
					if (fields.length == 4) {
						String name = fields[0];
						// The occupation may end with "%". For example, "45,5%" becomes "45.5%"
						// after the comma swap and then 45.5.
						if (fields[1].endsWith("%"))
							fields[1] = fields[1].substring(0, fields[1].length()-1);
						Double occupation = Double.valueOf(fields[1]);
						Integer frames = Integer.valueOf(fields[2]);
						Integer arbitrations = Integer.valueOf(fields[3]);
						busStatsList.add (new BusStats (name, occupation.doubleValue(), frames, arbitrations));
					}
				}
				else if ((dataIn==true) && (line.isEmpty()))
				{
					dataIn=false;
					// Only the first bus statistics section is read.
					break;
				}		
			}
		}
		return busStatsList;
	}

	/**
	 * Getter of the Bus statistics of a given bus
	 * 
	 * @param bus the bus to get its statistic
	 * @return the Bus Statistic of the given bus
	 */
	public BusStats getBusStats (SDBus bus) {
		for (BusStats busstats : getBusStats()) {
			// The first entry with an equal name wins, and null means no such row.
			if (bus.getName().equals(busstats.getName())) {
				return busstats;
			}
		}
		return null;
	}

	/**
	 * Getter of the list of bus interface statistics
	 * 
	 * @return the list of bus interface statistics
	 */
	public List<BusInterfaceStats> getBusInterfaceStats ()
	{
		if (fileContent == null) {
			getFileContent ();
		}
		if (busInterfaceStatsList == null) {
			busInterfaceStatsList = new ArrayList<BusInterfaceStats> ();

			final String START_IN = "Bus Interface;Max Size";
			boolean dataIn = false;

			// replace , to a point for the converter
			String localContent = fileContent.replace(',','.');

			for (String line : localContent.split("\\n"))
			{			
				if (START_IN.equals(line))
				{
					dataIn = true;
				}
				else if ((dataIn==true) && (!line.isEmpty()))
				{
					String fields[] = line.split(";");
					if (fields.length == 2) {
						String names = fields[0];
						// The key is "Ecu//bus". Splitting on "//" removes the bus part's leading
						// slash, so it is put back for getBus. For example, "E1//B" looks up Ecu
						// "E1" and bus "/B".
						String names2[] = names.split("//");
						int bufferSize = Integer.valueOf(fields[1]);
						busInterfaceStatsList.add (new BusInterfaceStats (getEcu(names2[0]), getBus("/" + names2[1]), bufferSize));
					}
				}
				else if ((dataIn==true) && (line.isEmpty()))
				{
					dataIn=false;
					break;
				}		
			}
		}
		return busInterfaceStatsList;
	}

	/**
	 * Getter of the list of bus interface statistics of a given Ecu
	 * 
	 * @param ecu the Ecu to get its bus interface statistics
	 * @return the list of bus interface statistics of a given Ecu
	 */
	public List<BusInterfaceStats> getBusInterfaceStats (Ecu ecu) {
		ArrayList<BusInterfaceStats> bisList = new ArrayList<BusInterfaceStats> ();

		for (BusInterfaceStats bis : getBusInterfaceStats()) {
			// Ecus are compared by identity, so they match only Ecu objects taken from this
			// description.
			if (ecu == bis.getEcu()) {
				bisList.add(bis);
			}
		}
		return bisList;
	}

	/**
	 * Inner class to describe statistics about a frame
	 */
	public class FrameStats {

		/** id of the frame */
		private int id;

		/** minimum transmission delay of the frame */
		private double min;

		/** Average transmission delay of the frame */
		private double average;

		/** Maximum transmission delay of the frame */
		private double max;

		/** Number of frames */
		private int nbFrames;

		/**
		 * This is null when the frame id was not found in the system description.
		 */
		private SDFrame frame;

		/**
		 * Inner class to describe the busTime and the totalBusTime of a frame on a specific bus
		 */
		public class BusDesc {

			/** bus name of the description */
			private String bus;

			/** bus time to transmit the frame on this bus */
			private double busTime;

			/** bus time to transmit the frame and the other frames on this bus */
			private double totalBusTime;

			/**
			 * Constructor
			 * 
			 * @param bus the bus name of the description
			 * @param busTime the busTime of the frame on the bus
			 * @param totalBusTime the totalBusTime of the frame on the bus
			 */
			public BusDesc (String bus, double busTime, double totalBusTime) {
				this.bus = bus;
				this.busTime = busTime;
				this.totalBusTime = totalBusTime;
			}

			/**
			 * Getter of the bus name
			 * 
			 * @return the name of the bus
			 */
			public String getBusName()
			{
				return bus;
			}

			/**
			 * Getter of the busTime
			 * 
			 * @return the busTime
			 */
			public double getBusTime()
			{
				return busTime;
			}

			/**
			 * Getter of the totalBusTime
			 * 
			 * @return the totalBusTime
			 */
			public double getTotalBusTime()
			{
				return totalBusTime;
			}
		}

		/** List of BusDesc on which the frame is send */
		private List<BusDesc> busDescList = new ArrayList<BusDesc> ();

		/**
		 * Constructor
		 * 
		 * @param id the id of the frame to build
		 * @param min the min for the frame to build
		 * @param average the average for the frame to build
		 * @param max the max for the frame to build
		 * @param nbFrames the number of frame for the frame to build
		 * @param frame the frame description
		 */ 
		FrameStats (int id, double min, double average, double max, int nbFrames, SDFrame frame) {
			this.id = id;
			this.min = min;
			this.average = average;
			this.max = max;
			this.nbFrames = nbFrames;
			this.frame = frame;
		}

		private void addBusDesc (String bus, double busTime, double totalBusTime) {
			busDescList.add(new BusDesc (bus, busTime, totalBusTime));
		}

		/**
		 * Getter of the frame id
		 * 
		 * @return the id of the frame
		 */
		public int getId ()
		{
			return id;
		}

		/**
		 * Getter of the frame minimum transmission delay
		 * 
		 * @return the minimum transmission delay
		 */
		public double getMin ()
		{
			return min;
		}

		/**
		 * Getter of the frame average transmission delay
		 * 
		 * @return the average transmission delay
		 */
		public double getAverage ()
		{
			return average;
		}

		/**
		 * Getter of the frame maximum transmission delay
		 * 
		 * @return the maximum transmission delay
		 */
		public double getMax ()
		{
			return max;
		}

		/**
		 * Getter of the number of frames
		 * 
		 * @return the number of frames
		 */
		public int getNbFrames ()
		{
			return nbFrames;
		}

		/**
		 * Getter of the list of BusDesc to describe busTime and totalBusTime of this frame
		 * 
		 * @return the list of BusDesc to describe busTime and totalBusTime of this frame
		 */
		public List<BusDesc> getBusDescList ()
		{
			return busDescList;
		}

		/**
		 * Getter of the frame description
		 * 
		 * @return the frame description
		 */
		public SDFrame getFrame ()
		{
			return frame;
		}

		/**
		 * Getter of the BusDesc of a frame on a specific bus
		 * 
		 * @param busName the bus name
		 * @return the BusDesc of the frame on the bus
		 */
		public BusDesc getBusDesc (String busName)
		{
			// The first BusDesc with an equal name is returned, or null if the frame was not sent
			// on that bus.
			for (BusDesc busDesc : busDescList) {
				if (busName.equals(busDesc.getBusName()))
					return busDesc;
			}
			return null;
		}
	}

	/**
	 * Inner class to describe the statistics of a Bus
	 */
	public class BusStats {

		/** Bus name */
		private String name;

		/** Bus load (in percentage) */
		private double load;

		/** number of frames send on the bus */
		private int nbFrames;

		/** number of arbitrations on the bus */
		private int nbArbitrations;

		/**
		 * Charts stay null until their setters are called.
		 */
		JFreeChart transmissionDelayChart;
		JFreeChart busLoadChart;
		JFreeChart loadRepartitionPerFrameChart;

		/**
		 * Constructor
		 * 
		 * @param name bus name
		 * @param load bus load
		 * @param nbFrames number of bus frames
		 * @param nbArbitrations number of bus arbitrations
		 */
		public BusStats (String name, double load, Integer nbFrames, Integer nbArbitrations) {
			this.name = name;
			this.load = load;
			this.nbFrames = nbFrames;
			this.nbArbitrations = nbArbitrations;
		}

		/**
		 * Getter of the bus name
		 * 
		 * @return the name of the bus
		 */
		public String getName ()
		{
			return name;
		}

		/**
		 * Getter of the bus load (in percentage)
		 * 
		 * @return the load of the bus
		 */
		public double getLoad ()
		{
			return load;
		}

		/**
		 * Getter of the number of frames send on this bus
		 * 
		 * @return the number of frames send on this bus
		 */
		public int getNbFrames ()
		{
			return nbFrames;
		}

		/**
		 * Getter of the number of arbitrations on this bus
		 * 
		 * @return the number of arbitrations on this bus
		 */
		public int getNbArbitrations ()
		{
			return nbArbitrations;
		}

		/** Set the chart representing the transmission delay of frames on this bus*/
		public void setTransmissionDelayChart (JFreeChart chart)
		{
			transmissionDelayChart = chart;
		}

		/** Get Chart representing the transmission delay of frames on this bus*/
		public JFreeChart getTransmissionDelayChart ()
		{
			return transmissionDelayChart;
		}

		/** Set the chart representing the load of the bus over the simulation*/
		public void setBusLoadChart (JFreeChart chart)
		{
			busLoadChart = chart;
		}

		/** Get Chart representing the load of the bus over the simulation*/
		public JFreeChart getBusLoadChart ()
		{
			return busLoadChart;
		}

		/** Set the chart representing the repartition of the bus occupation per frame*/
		public void setLoadRepartitionPerFrameChart (JFreeChart chart)
		{
			loadRepartitionPerFrameChart = chart;
		}

		/** Get the chart representing the repartition of the bus occupation per frame*/
		public JFreeChart getLoadRepartitionPerFrameChart ()
		{
			return loadRepartitionPerFrameChart;
		}
	}

	/**
	 * Inner class to describe statistics of a bus interface
	 */
	public class BusInterfaceStats {

		/** Ecu of the bus interface */
		private Ecu ecu;

		/** SDBus of the bus interface */
		private SDBus bus;

		/** buffer size of the bus interface */
		private int bufferSize;

		public BusInterfaceStats (Ecu ecu, SDBus bus, int bufferSize) {
			this.ecu = ecu;
			this.bus = bus;
			this.bufferSize = bufferSize;
		}

		/** 
		 * Getter of the Ecu of the bus interface 
		 * 
		 * @return the Ecu of the bus interface
		 */
		public Ecu getEcu () {
			return ecu;
		}

		/** 
		 * Getter of the bus of the bus interface 
		 * 
		 * @return the bus of the bus interface
		 */
		public SDBus getBus () {
			return bus;
		}

		/** 
		 * Getter of the buffer size of the bus interface 
		 * 
		 * @return the buffer size of the bus interface
		 */
		public int getBufferSize () {
			return bufferSize;
		}

	}

	/**
	 * Get Frame Description by its id
	 * 
	 * @param id of the Frame to search in the System description
	 * @return Frame Description (Null if frame with the given id does not exist in the System)
	 */
	private SDFrame getFrame(int id)
	{
		// This is a linear scan that returns the first frame with a matching id.
		for (SDFrame frame : getFrames()) {
			if (id == frame.getId())
			{
				return frame;
			}
		}
		return null;
	}

}
