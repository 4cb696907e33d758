/* Stand-in for the embedded system kernel model's SystemDescriptionESK: buses (with their frames), ECUs,
 * signals, functions, function calls and event chains of a system, read from and written to the
 * semicolon-separated description sections (times in ms, speeds in kbit/s). */
package embedded.system.kernel.m2;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class SystemDescriptionESK {
	public static final String CYCLIC_PATTERN = "CYCLIC";
	public static final String TRIGGERED_PATTERN = "TRIGGERED";

	protected List<Bus> buses;
	protected List<ECU> ecus;
	protected List<Signal> signals;
	protected List<Function> functions;
	protected List<FunctionCall> calls;
	protected List<Chain> chains;

	public void initializeItems() {
		buses = new ArrayList<Bus>();
		ecus = new ArrayList<ECU>();
		signals = new ArrayList<Signal>();
		functions = new ArrayList<Function>();
		calls = new ArrayList<FunctionCall>();
		chains = new ArrayList<Chain>();
	}

	public List<Bus> getBuses() {
		return buses;
	}

	public List<ECU> getEcus() {
		return ecus;
	}

	/** The frames of all buses, bus after bus. */
	public ArrayList<Frame> getFrames() {
		ArrayList<Frame> frames = new ArrayList<Frame>();
		for (Bus bus : buses)
			frames.addAll(bus.frames);
		return frames;
	}

	public List<Signal> getSignals() {
		return signals;
	}

	public List<Function> getFunctions() {
		return functions;
	}

	public List<FunctionCall> getCalls() {
		return calls;
	}

	public List<Chain> getChains() {
		return chains;
	}

	public Bus getBus(String name) {
		return find(buses, b -> b.getName(), name);
	}

	public ECU getECU(String name) {
		return find(ecus, e -> e.getName(), name);
	}

	public Function getFunction(String name) {
		return find(functions, f -> f.getName(), name);
	}

	public FunctionCall getFunctionCall(String name) {
		return find(calls, c -> c.getName(), name);
	}

	public Signal getSignal(String name) {
		return find(signals, s -> s.getName(), name);
	}

	protected Frame getFrame(String name) {
		return find(getFrames(), f -> f.getName(), name);
	}

	private static <T> T find(List<T> items, java.util.function.Function<T, String> name, String wanted) {
		for (T item : items)
			if (name.apply(item).equals(wanted))
				return item;
		return null;
	}

	/** Replaces the description by the one in the sections of a CSV file. */
	public void openCSV(File file) throws IOException {
		initializeItems();
		List<String> lines = Files.readAllLines(file.toPath());
		for (String[] t : section(lines, "SDBus;Name;Speed"))
			buses.add(new Bus(t[1], Double.parseDouble(t[2]), "CAN"));
		for (String[] t : section(lines, "Ecus;Name;ComPeriod_ms"))
			ecus.add(new ECU(t[1], Double.parseDouble(t[2])));
		for (String[] t : section(lines, "Frames;Name;Id;Source Ecu;SDBus;Dlc;FramePattern")) {
			ArrayList<Trigger> triggers = new ArrayList<Trigger>();
			for (int i = 6; i + 2 < t.length; i += 3) {
				double a = Double.parseDouble(t[i + 1]), b = Double.parseDouble(t[i + 2]);
				if (CYCLIC_PATTERN.equals(t[i]))
					triggers.add(new CyclicTrigger(a, b, 0));
				else if (TRIGGERED_PATTERN.equals(t[i]))
					triggers.add(new EventTrigger(1, 0, a, b));
			}
			if (!triggers.isEmpty())
				getBus(t[4]).addFrame(t[1], (int) Math.round(Double.parseDouble(t[2])), Integer.parseInt(t[5]), triggers, getECU(t[3]));
		}
		for (String[] t : section(lines, "Functions;Name"))
			functions.add(new Function(t[1]));
		for (String[] t : section(lines, "Function_Mappings;Name;Function_name;ECU_name;Period;Offset;WCET_ms;priority"))
			calls.add(new FunctionCall(t[1], getECU(t[3]), getFunction(t[2]), Double.parseDouble(t[6]), Integer.parseInt(t[7]),
					new CyclicTrigger(Double.parseDouble(t[4]), Double.parseDouble(t[5]), 0)));
		for (String[] t : section(lines, "Chains;Name;deadLine")) {
			List<Triggable> items = new ArrayList<Triggable>();
			for (int i = 3; i < t.length; i++) {
				Triggable item = getFunctionCall(t[i]);
				if (item == null)
					item = getSignal(t[i]);
				if (item == null)
					item = getFrame(t[i]);
				if (item != null)
					items.add(item);
			}
			chains.add(new Chain(t[1], items, Double.parseDouble(t[2])));
		}
	}

	/** The rows, split at ';', from the header line to the next empty line; decimal commas read as dots. */
	private static List<String[]> section(List<String> lines, String header) {
		List<String[]> rows = new ArrayList<String[]>();
		for (int i = lines.indexOf(header) + 1; i > 0 && i < lines.size() && !lines.get(i).isEmpty(); i++)
			rows.add(lines.get(i).replace(',', '.').split(";"));
		return rows;
	}

	/** Writes the description sections that openCSV and the result readers read, each closed by an empty line. */
	public void printDescriptionOn(PrintWriter out) {
		out.println("SDBus;Name;Speed");
		for (Bus b : buses)
			out.println("SDBus;" + b.getName() + ";" + b.getSpeed());
		out.println("\nEcus;Name;ComPeriod_ms");
		for (ECU e : ecus)
			out.println("Ecu;" + e.getName() + ";" + e.getComPeriod());
		out.println("\nFrames;Name;Id;Source Ecu;SDBus;Dlc;FramePattern");
		for (Frame f : getFrames()) {
			out.print("Frame;" + f.getName() + ";" + f.getFrameId() + ";" + f.getEcu().getName() + ";" + f.getBus().getName() + ";" + f.getDlc());
			Trigger trigger = f.getTrigger();
			for (Trigger t : trigger instanceof CompositeTrigger c ? c.getTriggers() : List.of(trigger))
				out.print(t instanceof CyclicTrigger c ? ";" + CYCLIC_PATTERN + ";" + c.getPeriod() + ";" + c.getOffset()
						: ";" + TRIGGERED_PATTERN + ";" + ((EventTrigger) t).getMinInterArrivalTime() + ";" + ((EventTrigger) t).getMaxInterArrivalTime());
			out.println();
		}
		out.println("\nFunctions;Name");
		for (Function f : functions)
			out.println("Function;" + f.getName());
		out.println("\nFunction_Mappings;Name;Function_name;ECU_name;Period;Offset;WCET_ms;priority");
		for (FunctionCall c : calls)
			out.println("Function_Mapping;" + c.getName() + ";" + c.getFunction().getName() + ";" + c.getEcu().getName() + ";" + c.getCycle() + ";"
					+ c.getTrigger().getOffset() + ";" + c.getWcet() + ";" + c.getPriority());
		out.println("\nChains;Name;deadLine");
		for (Chain c : chains) {
			out.print("Chain;" + c.getName() + ";" + c.getDeadline());
			for (Triggable t : c.getItems())
				out.print(";" + t.getName());
			out.println();
		}
		out.println();
	}
}
