/*
 * Reads a semicolon-separated result file into one string, then turns its named sections into an
 * inherited system model and into statistics per frame, per bus, per chain and per bus interface.
 * Each section starts at a line equal to a fixed header and runs to the next empty line. Commas
 * are replaced by dots before splitting, so decimal commas parse as doubles. The IFile constructor
 * fills the model in a fixed order: buses and ECUs before frames, functions before function calls,
 * and chains last, because later builders look up earlier items by name. The statistics getters
 * parse their section on first call and cache the result, and chain statistics and traces use each
 * model chain's item count to know how many dates a row holds.
 */
package com.sellaro.aperf.util;

import autosar3x.system.fibex.fibexcore.corecommunication.FrameTriggering;
import autosar3x.system.fibex.fibexcore.coretopology.CommunicationCluster;
import autosar3x.system.fibex.fibexcore.coretopology.EcuInstance;

import com.giotto.EventChainOccurrence;
import com.giotto.views.Signal;

import embedded.system.kernel.m2.Bus;
import embedded.system.kernel.m2.Chain;
import embedded.system.kernel.m2.CyclicTrigger;
import embedded.system.kernel.m2.ECU;
import embedded.system.kernel.m2.EventTrigger;
import embedded.system.kernel.m2.Frame;
import embedded.system.kernel.m2.Function;
import embedded.system.kernel.m2.FunctionCall;
import embedded.system.kernel.m2.SystemDescriptionESK;
import embedded.system.kernel.m2.Triggable;
import embedded.system.kernel.m2.Trigger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.jfree.chart.JFreeChart;

/**
 * Besides the inherited model, holds the file path, the cached file text and one list or map per
 * statistics section; each stays null until its getter first runs.
 */
public class ResultDescription2 extends SystemDescriptionESK {

	/**
	 * Load, frame count and arbitration count of one bus, read from the bus statistics section,
	 * plus three charts that callers attach later through the setters.
	 */
	public class BusStats {

		private String			name;
		private double			load;
		private int				nbFrames;
		private int				nbArbitrations;

		JFreeChart				transmissionDelayChart;
		JFreeChart				busLoadChart;
		JFreeChart				loadRepartitionPerFrameChart;

		/**
		 * The Integer counts are unboxed into int fields, so a null count throws a
		 * NullPointerException.
		 */
		public BusStats(String name, double occupation, Integer nbFrames, Integer nbArbitrations) {
			this.name = name;
			this.load = occupation;
			this.nbFrames = nbFrames;
			this.nbArbitrations = nbArbitrations;
		}

		public String getName() {
			return name;
		}

		public double getLoad() {
			return load;
		}

		public int getNbFrames() {
			return nbFrames;
		}

		public int getNbArbitrations() {
			return nbArbitrations;
		}

		public void setTransmissionDelayChart(JFreeChart chart) {
			this.transmissionDelayChart = chart;
		}

		public JFreeChart getTransmissionDelayChart() {
			return transmissionDelayChart;
		}

		public void setBusLoadChart(JFreeChart chart) {
			this.busLoadChart = chart;
		}

		public JFreeChart getBusLoadChart() {
			return busLoadChart;
		}

		public void setLoadRepartitionPerFrameChart(JFreeChart chart) {
			this.loadRepartitionPerFrameChart = chart;
		}

		public JFreeChart getLoadRepartitionPerFrameChart() {
			return loadRepartitionPerFrameChart;
		}

	}

	/**
	 * Min, average and max delay of one chain from the chain statistics section; getChainStatsList
	 * assigns bestCase and worstCase directly after construction, so they are null until then.
	 */
	public class ChainStats {
		EventChainOccurrence	bestCase;
		EventChainOccurrence	worstCase;

		/**
		 * @return the bestCase
		 */
		public EventChainOccurrence getBestCase() {
			return bestCase;
		}

		/**
		 * @return the worstCase
		 */
		public EventChainOccurrence getWorstCase() {
			return worstCase;
		}

		private String	name;
		private double	min;
		private double	average;
		private double	max;

		JFreeChart		transmissionDelayChart;
		JFreeChart		busLoadChart;
		JFreeChart		loadRepartitionPerFrameChart;

		public double getMin() {
			return min;
		}

		public double getAverage() {
			return average;
		}

		public double getMax() {
			return max;
		}

		public ChainStats(String name, double min, double average, double max) {
			this.name = name;
			this.min = min;
			this.average = average;
			this.max = max;
		}

		public String getName() {
			return name;
		}

		public void setTransmissionDelayChart(JFreeChart chart) {
			this.transmissionDelayChart = chart;
		}

		public JFreeChart getTransmissionDelayChart() {
			return transmissionDelayChart;
		}
	}

	/**
	 * Maximum buffer size recorded for one ECU's interface to one bus, holding the model ECU and
	 * bus objects that were looked up by name.
	 */
	public class BusInterfaceStats {

		private ECU	ecu;
		private Bus	bus;
		private int	bufferSize;

		public BusInterfaceStats(ECU ecu, Bus bus, int bufferSize) {
			this.ecu = ecu;
			this.bus = bus;
			this.bufferSize = bufferSize;
		}

		public ECU getEcu() {
			return ecu;
		}

		public Bus getBus() {
			return bus;
		}

		public int getBufferSize() {
			return bufferSize;
		}

	}

	/**
	 * Delay figures and count for one frame id, linked to the model frame that has that id, which
	 * is null when getFrame(int) finds none.
	 */
	public class FrameStats {

		private int			id;
		private double		min;
		private double		average;
		private double		max;
		private int			nbFrames;
		private Frame		frame;

		/**
		 * Time one frame spends on one named bus, together with the total bus time, read from one
		 * triple of columns.
		 */
		public class BusDesc {
			private String	bus;
			private double	busTime;
			private double	totalBusTime;

			public BusDesc(String bus, double busTime, double totalBusTime) {
				this.bus = bus;
				this.busTime = busTime;
				this.totalBusTime = totalBusTime;
			}

			public String getBusName() {
				return bus;
			}

			public double getBusTime() {
				return busTime;
			}

			public double getTotalBusTime() {
				return totalBusTime;
			}
		}

		private List<BusDesc>	busDescList	= new ArrayList<BusDesc>(); // one entry per bus the frame uses

		FrameStats(int id, double min, double average, double max, int nbFrames, Frame frame) {
			super();
			this.id = id;
			this.min = min;
			this.average = average;
			this.max = max;
			this.nbFrames = nbFrames;
			this.frame = frame;
		}

		/**
		 * Called while getFrameStats parses a row, once for each complete triple of columns.
		 */
		private void addBusDesc(String bus, double busTime, double totalBusTime) {
			busDescList.add(new BusDesc(bus, busTime, totalBusTime));
		}

		public int getId() {
			return id;
		}

		public double getMin() {
			return min;
		}

		public double getAverage() {
			return average;
		}

		public double getMax() {
			return max;
		}

		public int getNbFrames() {
			return nbFrames;
		}

		public List<BusDesc> getBusDescList() {
			return busDescList;
		}

		public Frame getFrame() {
			return frame;
		}

		/**
		 * Returns the first entry whose bus name equals busName, or null; busName must not be null
		 * because equals is called on it.
		 */
		public BusDesc getBusDesc(String busName) {
			for (BusDesc busDesc : busDescList)
				if (busName.equals(busDesc.getBusName()))
					return busDesc;
			return null;
		}

	}

	/**
	 * Orders by descending max delay and breaks ties by descending average; with f1.max = 5 and
	 * f2.max = 8, d = 3 and the result is 1, so f1 sorts after f2.
	 */
	public static Comparator<FrameStats>	slowerFirst	= new Comparator<ResultDescription2.FrameStats>() {

															@Override
															public int compare(FrameStats f1, FrameStats f2) {
																double d = f2.max - f1.max;
																// Math.signum gives -1, 0 or 1 (NaN for NaN input,
																// which the int cast turns into 0), so the tie case
																// also yields one of those three values.
																return (d > 0) ? 1 : (d < 0) ? -1 : (int) Math.signum(f2.average - f1.average);
															}
														};
	/**
	 * Orders by ascending min delay and breaks ties by ascending average; with f1.min = 2 and
	 * f2.min = 1, d = 1 and f1 sorts after f2.
	 */
	public static Comparator<FrameStats>	fasterFirst	= new Comparator<ResultDescription2.FrameStats>() {

															@Override
															public int compare(FrameStats f1, FrameStats f2) {
																double d = f1.min - f2.min;
																return (d > 0) ? 1 : (d < 0) ? -1 : (int) Math.signum(f1.average - f2.average);
															}
														};

	private String							filePath;
	/**
	 * Whole file text, read once by getFileContent and then split again by each parser.
	 */
	private String							fileContent	= null;

	/**
	 * Each list below is built on first call to its getter and returned as is afterwards.
	 */
	private List<FrameStats>				frameStatsList;
	private List<BusStats>					busStatsList;
	private List<ChainStats>				chainStatsList;
	private List<BusInterfaceStats>			busInterfaceStatsList;
	private Map<String, Signal>				mapTrace;

	/**
	 * @param result
	 *            : path of a file containing RTA result
	 */
	public ResultDescription2(String result) {
		super();
		// Only the path is stored here: no builder runs, and the file is read on the first
		// statistics call.
		filePath = result;
		initializeItems();
	}

	/**
	 * Reads the result file and builds buses, ECUs, frames, functions,
	 * function calls and chains from its sections.
	 * 
	 * @param result
	 *            : a result file to parse
	 */
	public ResultDescription2(IFile result) {
		super();
		IProject project = result.getProject();
		// The project is handed to the ModelAnalysis lookups; the path is the file's location on
		// disk in portable form.
		filePath = result.getLocation().toPortableString();

		if (fileContent == null) {
			getFileContent(); // read the result file
		}
		// The builders below read fileContent, so the file is read before them. Their order
		// matters: frames look up ECUs and buses, calls look up ECUs and functions, and chains
		// look up calls, signals and frames, all by name.
		initializeItems();
		// 1. Build Bus List
		buildBusList(project);
		// 2. Build ECU List
		buildEcuList(project);
		// 3. Build Frame List
		buildFrameList(project);
		// 4. Build Function List
		buildFunctionList(project);
		// 5. Build FunctionCall List
		buildFunctionCallList(project);
		// 6. Build Chain List
		buildChainList(project);

	}

	/**
	 * Reads the function section, where each row's second column names a new Function. Like the
	 * other builders, it returns at the first empty line after the header, so a second block under
	 * the same header is not read.
	 */
	private void buildFunctionList(IProject project) {
		Function f;
		boolean dataIn = false;
		// Every comma in the text becomes a dot, names included, so a value written as 12,5 parses
		// as 12.5.
		String localContent = this.fileContent.replace(',', '.');
		for (String str : localContent.split("\\n")) {
			if (str.equals("Functions;Name")) { // function descriptions
				dataIn = true;
			} else if (dataIn && !str.isEmpty()) {
				// tab[0] is the row's leading cell and is not read.
				String tab[] = str.split(";");
				f = new Function(tab[1]);
				this.getFunctions().add(f);
			} else if (dataIn) {
				if (str.isEmpty()) {
					return;
				}
			}
		}

	}

	/**
	 * Reads the function-mapping section; columns 1 to 7 hold the call name, function name, ECU
	 * name, period, offset, WCET and priority.
	 */
	private void buildFunctionCallList(IProject project) {
		CyclicTrigger trig;
		FunctionCall fn;
		boolean dataIn = false;
		String localContent = this.fileContent.replace(',', '.');
		for (String str : localContent.split("\\n")) {
			if (str.equals("Function_Mappings;Name;Function_name;ECU_name;Period;Offset;WCET_ms;priority")) {
				dataIn = true;
			} else if (dataIn && !str.isEmpty()) {
				String tab[] = str.split(";");
				// Period and offset build a cyclic trigger whose third argument is fixed at 0.0.
				trig = new CyclicTrigger(Double.valueOf(tab[4]), Double.valueOf(tab[5]), 0.0);
				// getECU and getFunction resolve names against lists that the earlier builders
				// filled, which is why this builder runs after the ECU and function builders.
				fn = new FunctionCall(tab[1], getECU(tab[3]), getFunction(tab[2]), Double.valueOf(tab[6]), Integer.valueOf(tab[7]), trig);
				this.getCalls().add(fn);
			} else if (dataIn) {
				if (str.isEmpty()) {
					return;
				}
			}
		}

	}

	/**
	 * Reads the chain section: the name, the deadline, then the chain's items in order from the
	 * fourth column on.
	 */
	private void buildChainList(IProject project) {
		boolean dataIn = false;
		String localContent = this.fileContent.replace(',', '.');
		for (String str : localContent.split("\\n")) {
			if (str.equals("Chains;Name;deadLine")) {
				dataIn = true;
			} else if (dataIn && !str.isEmpty()) {
				String tab[] = str.split(";");
				String n = tab[1];
				Double d = Double.valueOf(tab[2]);
				ArrayList<Triggable> items = new ArrayList<Triggable>();
				// Each name is tried first as a function call, then as a signal, then as a frame;
				// a name that matches none of them is dropped, so a chain can hold fewer items
				// than its row has columns.
				for (int i = 3; i < tab.length; i++) {
					FunctionCall functionCall = this.getFunctionCall(tab[i]);
					if (functionCall != null) { // a function call
						items.add(functionCall);
					} else {
						embedded.system.kernel.m2.Signal signal = this.getSignal(tab[i]);
						if (signal != null) { // signal
							items.add(signal);
						} else {
							Frame frame = this.getFrame(tab[i]);
							if (frame != null) {
								items.add(frame);
							}
						}
					}
				}
				this.getChains().add(new Chain(n, items, d));
			} else if (dataIn) {
				if (str.isEmpty())
					return;
			}
		}
	}

	/**
	 * Reads bus rows of exactly three cells (the leading cell, the bus name and the speed); rows
	 * of any other length are skipped.
	 */
	private void buildBusList(IProject project) {
		boolean dataIn = false;
		// replace ',' with '.' so that values parse as double
		String localContent = this.fileContent.replace(',', '.');
		// split the content into lines
		for (String str : localContent.split("\\n")) {
			if (str.equals("SDBus;Name;Speed")) {
				dataIn = true;
			} else if (dataIn && !str.isEmpty()) {
				String tab[] = str.split(";");
				if (tab.length == 3) {
					addBus(tab[1], Double.valueOf(tab[2]), ModelAnalysis.eINSTANCE.findCommunicationCluster(project, tab[1]));
				}
			} else if (dataIn) {
				if (str.isEmpty()) {
					return;
				}
			}
		}
	}

	/**
	 * Creates a CAN bus and adds it, or, when the list already contains an equal bus by
	 * Bus.equals, returns that listed instance; the list is created first if it is null.
	 */
	private Bus addBus(String name, double speed, CommunicationCluster clu) {
		if (buses == null) {
			buses = new ArrayList<Bus>();
		}
		Bus n = new Bus(name, speed, "CAN");
		if (!buses.contains(n)) {
			buses.add(n);
			return n;
		} else {
			return buses.get(buses.indexOf(n));
		}
	}

	/**
	 * Reads ECU rows of exactly three cells (the leading cell, the ECU name and the communication
	 * period); addECU parses the period text.
	 */
	private void buildEcuList(IProject project) {
		boolean dataIn = false;
		String localContent = this.fileContent.replace(',', '.');
		for (String str : localContent.split("\\n")) {
			if (str.equals("Ecus;Name;ComPeriod_ms")) {
				dataIn = true;
			} else if (dataIn && !str.isEmpty()) {
				String tab[] = str.split(";");
				if (tab.length == 3) {
					addECU(tab[1], ModelAnalysis.eINSTANCE.findEcuInstance(project, tab[1]), tab[2]);
				}
			} else if (dataIn) {
				if (str.isEmpty()) {
					return;
				}
			}
		}

	}

	/**
	 * Follows the same reuse rule as addBus, using ECU.equals; Double.parseDouble throws on a
	 * period that is not numeric.
	 */
	private ECU addECU(String name, EcuInstance ecuInstance, String time) {
		if (ecus == null) {
			ecus = new ArrayList<ECU>();
		}
		ECU e = new ECU(name, Double.parseDouble(time));
		if (!ecus.contains(e)) {
			ecus.add(e);
			return e;
		} else {
			return ecus.get(ecus.indexOf(e));
		}
	}

	/**
	 * Reads the frame section: name, id, source ECU, bus and DLC, then triples of pattern name and
	 * two numbers starting at the seventh column.
	 */
	private void buildFrameList(IProject project) {
		boolean dataIn = false;
		String localContent = this.fileContent.replace(',', '.');
		for (String str : localContent.split("\\n")) {
			if (str.equals("Frames;Name;Id;Source Ecu;SDBus;Dlc;FramePattern")) {
				dataIn = true;
			} else if (dataIn && !str.isEmpty()) {
				String tab[] = str.split(";");
				String n = tab[1]; // name
				// The id may be written as a decimal, so it is parsed as a double and rounded:
				// 256.0 gives 256.
				Integer id = (int) Math.round(Double.valueOf(tab[2])); // id
				ECU e = getECU(tab[3]); // ECU
				Bus cb = getBus(tab[4]); // bus
				Integer dlc = Integer.valueOf(tab[5]); // dlc
				List<Trigger> triggers = new ArrayList<Trigger>(); // list of triggers
				String framePattern;
				CyclicTrigger period;
				// For example, a cyclic pattern with 10 and 0, followed by a triggered pattern
				// with 5 and 2, gives CyclicTrigger(10, 0, 0) and EventTrigger(1, 0.0, 5, 2); a
				// pattern name that matches neither constant adds no trigger.
				for (int i = 6; i < tab.length; i = i + 3) {
					framePattern = tab[i];
					if (CYCLIC_PATTERN.equals(framePattern)) {
						period = new CyclicTrigger(Double.valueOf(tab[i + 1]), Double.valueOf(tab[i + 2]), Double.valueOf(0));
						triggers.add(period);
					} else if (TRIGGERED_PATTERN.equals(framePattern)) {
						EventTrigger trig = new EventTrigger(Integer.valueOf(1), Double.valueOf(0.0), Double.valueOf(tab[i + 1]), Double.valueOf(tab[i + 2]));

						triggers.add(trig);
					}
				}
				// addFrame takes a lone cyclic trigger; a lone event trigger and zero triggers take
				// the composite path.
				if (triggers.size() == 1 && triggers.get(0) instanceof CyclicTrigger) {
					addFrame(n, id, dlc, triggers.get(0), e, cb, ModelAnalysis.eINSTANCE.findFrameTriggering(project, n));
				} else { // several triggers
					addCompositeFrame(n, id, dlc, triggers, e, cb, ModelAnalysis.eINSTANCE.findFrameTriggering(project, n));
				}
			} else if (dataIn) {
				if (str.isEmpty()) {
					return;
				}
			}
		}

	}

	/**
	 * The frame is registered through its bus rather than kept here, with the period taken from
	 * the cyclic trigger.
	 */
	private void addFrame(String n, Integer id, Integer dlc, Trigger trigger, ECU e, Bus cb, FrameTriggering frameTriggering) {
		Double period = ((CyclicTrigger) trigger).getPeriod();
		Double offset = 0.0;
		Double jitter = ((CyclicTrigger) trigger).getOffset();
		cb.addCyclicFrame(n, id, period, offset, dlc, 0.0, e, jitter);

	}

	/**
	 * Registers the frame on its bus with the fixed arguments 1000.0 and 0.0; the cast needs the
	 * list to be an ArrayList, which buildFrameList provides.
	 */
	private void addCompositeFrame(String n, Integer id, Integer dlc, List<Trigger> triggers, ECU e, Bus cb, FrameTriggering frameTriggering) {
		cb.addMixedFrame(n, id, dlc, 1000.0, 0.0, (ArrayList<Trigger>) triggers, e);
	}

	/**
	 * reads the RTA result file
	 * 
	 * @return a String containing the whole *.csv file
	 */
	public String getFileContent() {
		// The file is read only once; later calls return the cached text.
		if (fileContent == null) {
			StringBuffer buf = new StringBuffer();
			File csv;
			try {
				csv = new File(filePath);
				FileInputStream fis = new FileInputStream(csv);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
				try {
					String line = reader.readLine();
					while (line != null) {
						// Every line, the last one included, gets a trailing newline, so splitting
						// gives back the same lines, and an empty line in the file becomes the
						// empty string that ends a section.
						buf.append(line + "\n");
						line = reader.readLine();
					}
				} finally {
					reader.close();
					fis.close();
				}
			} catch (FileNotFoundException e) {
				// On an error the stack trace is printed and whatever text was read so far is
				// cached, so the parsers then find fewer sections or none instead of failing here.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			fileContent = buf.toString();
		}
		return fileContent;
	}

	/**
	 * Counts the rows of the frame statistics section, parsing it first if needed.
	 */
	public int findNbFrame() {
		return this.getFrameStats(null).size();
	}

	/**
	 * Parses the frame statistics section on first call. Unlike the builders, an empty line only
	 * clears dataIn, so later blocks under the same header are appended as well.
	 */
	public List<FrameStats> getFrameStats(Comparator<FrameStats> comparator) {
		List<FrameStats> result;
		if (fileContent == null) {
			getFileContent();
		}
		Frame f;
		if (frameStatsList == null) {
			frameStatsList = new ArrayList<ResultDescription2.FrameStats>();
			boolean dataIn = false;
			String localContent = this.fileContent.replace(',', '.');
			for (String str : localContent.split("\\n")) {
				if (str.equals("SDFrame Id;Min;Avg;Max;#Count;SDBus;Bustime;Totalbustime")) {
					dataIn = true;
				} else if (dataIn && !str.isEmpty()) {
					String tab[] = str.split(";");
					Integer id = Integer.valueOf(tab[0]); // id
					Double min = Double.valueOf(tab[1]); // min
					Double avg = Double.valueOf(tab[2]); // average
					Double max = Double.valueOf(tab[3]); // max
					Integer nbframes = Integer.valueOf(tab[4]); // nbframes

					// Links the row to the model frame with this id, or to null when no model
					// frame has it.
					f = getFrame(id);
					FrameStats frame = new FrameStats(id, min, avg, max, nbframes, f);

					// Remaining columns are read as triples of bus name, bus time and total bus
					// time, and a trailing incomplete triple is ignored: with 10 columns, one
					// triple is read from columns 5 to 7 and columns 8 and 9 are left unread.
					for (int i = 5; i + 2 < tab.length; i += 3) {
						frame.addBusDesc(tab[i], Double.valueOf(tab[i + 1]), Double.valueOf(tab[i + 2]));
					}
					this.frameStatsList.add(frame);

				} else if (dataIn) {
					if (str.isEmpty()) {
						dataIn = false;
					}
				}
			}
		}
		// Without a comparator the cached list itself is returned, so a caller's changes show in
		// later calls; with one, a sorted copy is returned.
		if (comparator != null) {
			result = new ArrayList<ResultDescription2.FrameStats>(frameStatsList);
			Collections.sort(result, comparator);
		} else {
			result = this.frameStatsList;
		}
		return result;
	}

	/**
	 * Filters a copy of the list: a frame is removed as soon as one of its bus entries names a
	 * different bus, so a frame listed on this bus and on another is removed, while a frame with
	 * no bus entries is kept.
	 */
	public List<FrameStats> getFrameStats(Comparator<FrameStats> comparator, Bus bus) {
		List<FrameStats> frameStats = new ArrayList<FrameStats>(getFrameStats(comparator));

		Iterator<FrameStats> iterator = frameStats.iterator();
		while (iterator.hasNext()) {
			FrameStats frameStats2 = iterator.next();
			for (FrameStats.BusDesc busDesc : frameStats2.getBusDescList()) {
				if (!bus.getName().equals(busDesc.getBusName())) {
					iterator.remove();
					break;
				}
			}
		}

		return frameStats;
	}

	/**
	 * Matches by reference, so frame must be the same instance that getFrame(int) linked during
	 * parsing.
	 */
	public FrameStats getStatsOfFrame(Frame frame) {
		for (FrameStats frameStats : getFrameStats(null))
			if (frame == frameStats.getFrame())
				return frameStats;
		return null;
	}

	/**
	 * Parses the bus statistics section once, counting only rows of four cells; the first empty
	 * line after the header ends the section.
	 */
	public List<BusStats> getBusStats() {
		if (fileContent == null) {
			getFileContent();
		}
		if (busStatsList == null) {
			busStatsList = new ArrayList<ResultDescription2.BusStats>();
			boolean dataIn = false;
			String localContent = this.fileContent.replace(',', '.');
			for (String str : localContent.split("\\n")) {
				if (str.equals("Bus;Occupation;#Frames;#Arbitration")) {
					dataIn = true;
				} else if (dataIn && !str.isEmpty()) {
					String tab[] = str.split(";");
					if (tab.length == 4) {
						String name = tab[0]; // name
						// The occupation may carry a percent sign: 45.3% becomes 45.3.
						if (tab[1].endsWith("%")) {
							tab[1] = tab[1].substring(0, tab[1].length() - 1);
						}
						Double occup = Double.valueOf(tab[1]); // occupation
						Integer frames = Integer.valueOf(tab[2]); // number of frames
						Integer nbarbi = Integer.valueOf(tab[3]); // number of arbitrations
						busStatsList.add(new BusStats(name, occup, frames, nbarbi));
					}
				} else if (dataIn) {
					if (str.isEmpty()) {
						return busStatsList;
					}
				}
			}
		}
		return busStatsList;
	}

	/**
	 * Returns the first entry whose name equals the bus's name, or null.
	 */
	public BusStats getBusStats(Bus bus) {
		for (BusStats busStat : this.getBusStats())
			if (bus.getName().equals(busStat.getName()))
				return busStat;
		return null;
	}

	/**
	 * Parses interface rows of two cells, a combined ecu/bus name and a size; for example,
	 * E1/CAN1;64 gives ECU E1, bus CAN1 and size 64.
	 */
	public List<BusInterfaceStats> getBusInterfaceStats() {
		if (fileContent == null) {
			getFileContent();
		}
		if (busInterfaceStatsList == null) {
			busInterfaceStatsList = new ArrayList<ResultDescription2.BusInterfaceStats>();
			boolean dataIn = false;
			String localContent = this.fileContent.replace(',', '.');
			for (String str : localContent.split("\\n")) {
				if (str.equals("Bus Interface;Max Size")) {
					dataIn = true;
				} else if (dataIn && !str.isEmpty()) {
					String tab[] = str.split(";");
					if (tab.length == 2) {
						String names = tab[0]; // "ecu/bus"
						String[] tmp = names.split("/");
						int bufferSize = Integer.valueOf(tab[1]);
						busInterfaceStatsList.add(new BusInterfaceStats(getECU(tmp[0]), getBus(tmp[1]), bufferSize));
					}
				} else if (dataIn) {
					if (str.isEmpty()) {
						return busInterfaceStatsList;
					}
				}
			}
		}
		return busInterfaceStatsList;
	}

	/**
	 * Selects entries by reference equality, so ecu must be the same object that getECU returned
	 * while parsing.
	 */
	public List<BusInterfaceStats> getBusInterfaceStats(ECU ecu) {
		ArrayList<BusInterfaceStats> result = new ArrayList<ResultDescription2.BusInterfaceStats>();
		for (BusInterfaceStats busInterfaceStats : getBusInterfaceStats()) {
			if (ecu == busInterfaceStats.getEcu()) {
				result.add(busInterfaceStats);
			}
		}
		return result;
	}

	/**
	 * Searches the model frames linearly by id and returns the first match.
	 */
	private Frame getFrame(int id) {
		for (Frame f : getFrames()) {
			if (id == f.getFrameId()) {
				return f;
			}
		}
		return null;
	}

	/**
	 * @return the statistics of all chains, with their best and worst case
	 *         occurrences
	 */
	protected List<ChainStats> getChainStatsList() {
		if (fileContent == null) {
			getFileContent();
		}
		if (chainStatsList == null) {
			chainStatsList = new ArrayList<ResultDescription2.ChainStats>();
			boolean dataIn = false;
			String localContent = this.fileContent.replace(',', '.');
			for (String str : localContent.split("\\n")) {
				if (str.equals("ChainId;Min;Avg;Max;#Count")) { // chain statistics
					dataIn = true;
				} else if (dataIn && !str.isEmpty()) {
					String tab[] = str.split(";");
					// Columns 0 to 3 hold the name, min, average and max; the count in column 4 is
					// not stored.
					ChainStats val = new ChainStats(tab[0], Double.valueOf(tab[1]), Double.valueOf(tab[2]), Double.valueOf(tab[3]));
					this.chainStatsList.add(val);
					// extract the best and worst chain occurrence
					Chain chain = getChain(tab[0]);
					// A chain absent from the model gets its statistics without occurrences.
					int nbItems = chain != null ? chain.getItems().size() : 0;
					// Best-case dates start at column 6 and worst-case dates at column 7 +
					// nbItems: with 3 items, best uses columns 6 to 8 and worst uses 10 to 12,
					// leaving columns 5 and 9 unread.
					EventChainOccurrence bestCase = new EventChainOccurrence(nbItems);
					EventChainOccurrence worstCase = new EventChainOccurrence(nbItems);
					for (int i = 0; i < nbItems; i++) {
						bestCase.dates[i] = Double.parseDouble(tab[6 + i]);
						worstCase.dates[i] = Double.parseDouble(tab[7 + nbItems + i]);
					}
					val.bestCase = bestCase;
					val.worstCase = worstCase;
				} else if (dataIn) {
					if (str.isEmpty()) {
						// As with frame statistics, blocks that appear later under the same header
						// are read too.
						dataIn = false;
					}
				}
			}
		}
		return chainStatsList;
	}

	/**
	 * Returns the first model chain with exactly this name, or null.
	 */
	private Chain getChain(String name) {
		for (Chain chain : getChains()) {
			if (chain.getName().equals(name)) {
				return chain;
			}
		}
		return null;
	}

	/**
	 * Finds the parsed statistics by chain name, parsing them first if needed; null if the chain
	 * has none.
	 */
	public ChainStats getChainStats(Chain chain) {
		for (ChainStats chainStats : this.getChainStatsList()) {
			if (chain.getName().equals(chainStats.getName())) {
				return chainStats;
			}
		}
		return null;
	}

	@Override
	protected Frame getFrame(String st) {
		ArrayList<Frame> frames = getFrames();
		for (Frame frame : frames) {
			if (frame.getName().equals(st)) {
				return frame;
			}
		}
		return super.getFrame(st);
	}

	/**
	 * Parses the trace section once into one Signal per known chain, keyed by the chain name.
	 */
	public Map<String, Signal> getRecordingTrace() {
		if (fileContent == null) {
			getFileContent();
		}
		if (mapTrace == null) {

			mapTrace = new HashMap<String, Signal>();
			boolean dataIn = false;
			String localContent = this.fileContent.replace(',', '.');
			int nbItems = 0;
			String chainName = "";
			Signal currentSignal = null;
			for (String str : localContent.split("\\n")) {
				if (str.equals("Name;Time;Event1;Event2;Event3;Event4")) {
					dataIn = true;
				} else if (dataIn && !str.isEmpty()) {
					String tab[] = str.split(";");
					// A row with a name in its first cell starts a new chain, and rows whose first
					// cell is empty add points to the current one.
					if (!tab[0].equals("")) {
						chainName = tab[0];
						Chain chain = getChain(chainName);
						if (chain != null) {
							nbItems = chain.getItems().size();
							currentSignal = new Signal(chainName);
							mapTrace.put(chainName, currentSignal);
						}
					}
					// Times and dates are divided by 1000, so a time of 2500 becomes 2.5.
					double datay[] = new double[nbItems];
					for (int i = 0; i < nbItems; i++) {
						datay[i] = Double.parseDouble(tab[2 + i]) / 1000.0;
					}
					// One point a row, once all its dates are read; none before a known chain.
					if (nbItems > 0) {
						currentSignal.add(Double.parseDouble(tab[1]) / 1000.0, datay);
					}
				} else if (dataIn) {
					if (str.isEmpty()) {
						dataIn = false;
					}
				}
			}
		}
		return mapTrace;
	}

	/**
	 * @param st
	 *            name of a chain
	 * @return the recorded trace of the chain, or null if there is none
	 */
	public Signal getRecordingTrace(String st) {
		// Parses the trace section on first call when no map is cached yet.
		if (mapTrace == null) {
			getRecordingTrace();
		}
		return mapTrace.get(st);
	}

}
