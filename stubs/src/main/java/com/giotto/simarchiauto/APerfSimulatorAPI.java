/* Stand-in for the simulator's API: an event-driven simulation of a block graph. Items are released
 * by their patterns (triggered ones at seeded pseudo-random intervals, so runs repeat), wait in their
 * port, and a free server takes the lowest key among its ports' heads (CAN arbitration: the lowest
 * identifier wins). Times are in the graph's unit. */
package com.giotto.simarchiauto;

import com.giotto.BlockGraph;
import com.giotto.BlockGraph.Chain;
import com.giotto.BlockGraph.Item;
import com.giotto.BlockGraph.Job;
import com.giotto.BlockGraph.Port;
import com.giotto.BlockGraph.Server;
import com.giotto.EventChainOccurrence;
import com.giotto.GBlock;
import com.giotto.GObject;
import com.giotto.views.Signal;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Random;

public class APerfSimulatorAPI {
	/** The states: initialised or paused, running, before init, ended. */
	public static final int IDLE = 0, RUNNING = 1, CREATED = 3, ENDED = 5;

	private BlockGraph graph;
	private volatile int state = CREATED;
	private volatile double time;
	private long seq;
	private Random random;
	private final PriorityQueue<Event> events = new PriorityQueue<Event>();

	/** At one time, releases and ends (rank 0) come before arbitrations (rank 1). */
	private record Event(double time, int rank, long seq, Runnable action) implements Comparable<Event> {
		public int compareTo(Event e) {
			int c = time != e.time ? Double.compare(time, e.time) : Integer.compare(rank, e.rank);
			return c != 0 ? c : Long.compare(seq, e.seq);
		}
	}

	public void setup(BlockGraph graph) {
		this.graph = graph;
	}

	public synchronized void init() {
		events.clear();
		time = 0;
		random = new Random(1);
		for (Server s : graph.servers) {
			s.current = null;
			s.arbitrating = false;
			s.busyTime = s.served = s.arbitrations = 0;
			s.value = null;
			for (Port p : s.ports) {
				p.queue.clear();
				p.maxSize = 0;
				p.value = null;
			}
		}
		for (Item it : graph.items) {
			it.min = it.max = it.sum = it.count = 0;
			it.value = null;
			for (double[] p : it.patterns)
				schedule(p[0] == 0 ? p[2] : delta(p), 0, () -> release(it, p));
		}
		for (Chain c : graph.chains) {
			c.pending.clear();
			c.done.clear();
		}
		state = IDLE;
	}

	private void schedule(double at, int rank, Runnable action) {
		events.add(new Event(at, rank, seq++, action));
	}

	/** A pseudo-random interval within a triggered pattern's bounds. */
	private double delta(double[] p) {
		return p[1] + random.nextDouble() * Math.max(0, p[2] - p[1]);
	}

	private void release(Item it, double[] p) {
		double next = p[0] == 0 ? p[1] : delta(p);
		if (next > 0) schedule(time + next, 0, () -> release(it, p));
		Port port = it.port;
		int i = 0;
		while (i < port.queue.size() && port.queue.get(i).item.key <= it.key) i++;
		port.queue.add(i, new Job(it, time));
		port.maxSize = Math.max(port.maxSize, port.queue.size());
		port.set(time, port.queue.size());
		arbitrate(port.server);
	}

	/** A free server arbitrates once every release of this instant is in. */
	private void arbitrate(Server s) {
		if (s.current == null && !s.arbitrating) {
			s.arbitrating = true;
			schedule(time, 1, () -> serve(s));
		}
	}

	private void serve(Server s) {
		s.arbitrating = false;
		Port winner = null;
		int contenders = 0;
		for (Port p : s.ports) {
			if (p.queue.isEmpty()) continue;
			contenders++;
			if (winner == null || p.queue.get(0).item.key < winner.queue.get(0).item.key) winner = p;
		}
		if (winner == null) return;
		if (contenders > 1) s.arbitrations++;
		Job job = winner.queue.remove(0);
		winner.set(time, winner.queue.size());
		s.current = job;
		s.start = time;
		s.set(time, job.item.key);
		schedule(time + job.item.cost, 0, () -> end(s));
	}

	private void end(Server s) {
		Job job = s.current;
		Item it = job.item;
		s.current = null;
		s.busyTime += time - s.start;
		s.served++;
		s.set(time, null);
		double delay = time - job.release;
		if (it.count == 0 || delay < it.min) it.min = delay;
		it.max = Math.max(it.max, delay);
		it.sum += delay;
		it.set(time, ++it.count);
		if (graph.recordChains) for (Chain c : graph.chains) follow(c, it, job.release);
		arbitrate(s);
	}

	/** An occurrence moves on with the first instance of its awaited item released after its last date; the first item starts one. */
	private void follow(Chain c, Item it, double release) {
		int n = c.items.length;
		for (Iterator<double[]> i = c.pending.iterator(); i.hasNext();) {
			double[] o = i.next();
			int k = (int) o[n];
			if (c.items[k] == it && release >= o[k - 1]) {
				o[k] = time;
				if (advance(c, o, k + 1)) i.remove();
			}
		}
		if (n > 0 && c.items[0] == it) {
			double[] o = new double[n + 1];
			o[0] = time;
			if (!advance(c, o, 1)) c.pending.add(o);
		}
	}

	/** Passes the null items from k on; true, and recorded, when the occurrence is complete. */
	private boolean advance(Chain c, double[] o, int k) {
		int n = c.items.length;
		for (; k < n && c.items[k] == null; k++) o[k] = o[k - 1];
		o[n] = k;
		if (k < n) return false;
		EventChainOccurrence e = new EventChainOccurrence(n);
		System.arraycopy(o, 0, e.dates, 0, n);
		c.done.add(e);
		return true;
	}

	private void next() {
		Event e = events.poll();
		if (e == null) return;
		time = e.time;
		e.action.run();
	}

	public synchronized void step() {
		if (state == IDLE) next();
	}

	public synchronized void runto(double until) {
		if (state != IDLE) return;
		while (!events.isEmpty() && events.peek().time <= until) next();
		time = Math.max(time, until);
	}

	/** Runs one time unit per real millisecond until paused or ended. */
	public void run() {
		synchronized (this) {
			if (state != IDLE) return;
			state = RUNNING;
		}
		long start = System.nanoTime();
		double from = time;
		while (state == RUNNING) {
			synchronized (this) {
				double until = from + (System.nanoTime() - start) / 1e6;
				while (state == RUNNING && !events.isEmpty() && events.peek().time <= until) next();
				if (state == RUNNING) time = until;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				pause();
			}
		}
	}

	public synchronized void pause() {
		if (state == RUNNING) state = IDLE;
	}

	public synchronized void end() {
		state = ENDED;
	}

	public int getState() {
		return state;
	}

	public double getTime() {
		return time;
	}

	/** A server, port ("ecu/bus"), item or chain by name. */
	private GBlock block(String name) {
		List<GBlock> all = new ArrayList<GBlock>(graph.items);
		all.addAll(graph.chains);
		for (Server s : graph.servers) {
			all.add(s);
			all.addAll(s.ports);
		}
		for (GBlock b : all) if (b.name.equals(name)) return b;
		return null;
	}

	/** The identifier on a bus, the queue size of a port, the count of an item; "null" when none. */
	public synchronized String get(String name) {
		GBlock b = block(name);
		return String.valueOf(b == null ? null : b.value);
	}

	/** Starts recording the named block's value; null when there is no such block. */
	public synchronized GObject record(String name) {
		GBlock b = block(name);
		if (b != null && b.trace == null) {
			b.trace = new Signal(name);
			b.set(time, b.value);
		}
		return b;
	}

	public Signal getRecordTrace(GObject block) {
		return block instanceof GBlock b ? b.trace : null;
	}

	/** The description elements waiting in an ECU's interface to a bus, lowest identifier first; null when there is no such interface. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public synchronized List<Comparable<Object>> getBusInterfaceBuffer(String ecuName, String busName) {
		GBlock b = block(ecuName + "/" + busName);
		if (!(b instanceof Port p)) return null;
		List list = new ArrayList();
		for (Job job : p.queue) list.add(job.item.source);
		return list;
	}

	public synchronized boolean serverIsBusy(String busName) {
		return block(busName) instanceof Server s && s.current != null;
	}

	private static String f(double d) {
		return String.valueOf(Math.round(d * 1e6) / 1e6);
	}

	/** Writes the description, then the statistics sections that the result readers parse. */
	public synchronized void printStatsOn(PrintWriter w) {
		w.print(graph.description);
		w.println("SDFrame Id;Min;Avg;Max;#Count;SDBus;Bustime;Totalbustime");
		for (Item it : graph.items)
			if (it.port.server.bus)
				w.println(it.key + ";" + f(it.min) + ";" + f(it.count == 0 ? 0 : it.sum / it.count) + ";" + f(it.max) + ";" + it.count + ";"
						+ it.port.server.name + ";" + f(it.cost) + ";" + f(it.cost * it.count));
		w.println("\nBus;Occupation;#Frames;#Arbitration");
		for (Server s : graph.servers)
			if (s.bus) {
				double busy = s.busyTime + (s.current == null ? 0 : time - s.start);
				w.println(s.name + ";" + f(time == 0 ? 0 : 100 * busy / time) + "%;" + s.served + ";" + s.arbitrations);
			}
		w.println("\nBus Interface;Max Size");
		for (Server s : graph.servers)
			if (s.bus) for (Port p : s.ports) w.println(p.name + ";" + p.maxSize);
		w.println();
		if (!graph.recordChains) return;
		w.println("ChainId;Min;Avg;Max;#Count");
		for (Chain c : graph.chains) {
			EventChainOccurrence best = null, worst = null;
			double sum = 0;
			for (EventChainOccurrence o : c.done) {
				sum += delay(o);
				if (best == null || delay(o) < delay(best)) best = o;
				if (worst == null || delay(o) > delay(worst)) worst = o;
			}
			if (best == null) best = worst = new EventChainOccurrence(c.items.length);
			w.print(c.name + ";" + f(delay(best)) + ";" + f(c.done.isEmpty() ? 0 : sum / c.done.size()) + ";" + f(delay(worst)) + ";" + c.done.size() + ";best");
			for (double d : best.dates) w.print(";" + f(d));
			w.print(";worst");
			for (double d : worst.dates) w.print(";" + f(d));
			w.println();
		}
		w.println("\nName;Time;Event1;Event2;Event3;Event4");
		for (Chain c : graph.chains) {
			String name = c.name;
			for (EventChainOccurrence o : c.done) {
				w.print(name + ";" + f(o.dates[0]));
				for (double d : o.dates) w.print(";" + f(d));
				w.println();
				name = "";
			}
		}
		w.println();
	}

	private static double delay(EventChainOccurrence o) {
		return o.dates.length == 0 ? 0 : o.dates[o.dates.length - 1] - o.dates[0];
	}
}
