/* Stand-in for the simulator's block graph: servers (buses, ECU processors) with their input ports,
 * the items they serve (frames, function calls) and the event chains through those items. */
package com.giotto;

import java.util.ArrayList;
import java.util.List;

public class BlockGraph {
	/** The description sections of the result file, each closed by an empty line. */
	public String description = "";
	/** True when the chains are followed and written with the statistics. */
	public boolean recordChains;
	public final List<Server> servers = new ArrayList<Server>();
	public final List<Item> items = new ArrayList<Item>();
	public final List<Chain> chains = new ArrayList<Chain>();

	/** The named server, added once. */
	public Server server(String name, boolean bus) {
		for (Server s : servers) if (s.name.equals(name)) return s;
		Server s = new Server(name, bus);
		servers.add(s);
		return s;
	}

	/** The named port of a server, added once. */
	public Port port(String name, Server server) {
		for (Port p : server.ports) if (p.name.equals(name)) return p;
		Port p = new Port(name, server);
		server.ports.add(p);
		return p;
	}

	/** A new item served through port. */
	public Item item(String name, int key, double cost, Port port, Object source) {
		Item it = new Item(name, key, cost, port, source);
		items.add(it);
		return it;
	}

	/** A bus or an ECU processor: serves one job at a time, the lowest key first among its ports' heads. */
	public static class Server extends GBlock {
		public final boolean bus;
		public final List<Port> ports = new ArrayList<Port>();
		public Job current;
		public boolean arbitrating;
		public double start, busyTime;
		public int served, arbitrations;

		Server(String name, boolean bus) {
			super(name);
			this.bus = bus;
		}
	}

	/** An ECU's interface to a server: its jobs wait here, lowest key first. */
	public static class Port extends GBlock {
		public final Server server;
		public final List<Job> queue = new ArrayList<Job>();
		public int maxSize;

		Port(String name, Server server) {
			super(name);
			this.server = server;
		}
	}

	/** A frame (key: identifier) or a function call (key: minus priority), released by its patterns. */
	public static class Item extends GBlock {
		public final int key;
		/** Service time (transmission or execution). */
		public final double cost;
		public final Port port;
		/** {0, period, offset} for cyclic releases, {1, minDeltaT, maxDeltaT} for triggered ones. */
		public final List<double[]> patterns = new ArrayList<double[]>();
		/** The description's element, listed by APerfSimulatorAPI.getBusInterfaceBuffer. */
		public final Object source;
		public double min, max, sum;
		public int count;

		Item(String name, int key, double cost, Port port, Object source) {
			super(name);
			this.key = key;
			this.cost = cost;
			this.port = port;
			this.source = source;
		}
	}

	/** An instance of an item waiting or being served. */
	public static class Job {
		public final Item item;
		public final double release;

		public Job(Item item, double release) {
			this.item = item;
			this.release = release;
		}
	}

	/** Items in order; a null item is passed through at once. */
	public static class Chain extends GBlock {
		public final Item[] items;
		/** Occurrences under way: the dates so far, then the index of the awaited item. */
		public final List<double[]> pending = new ArrayList<double[]>();
		public final List<EventChainOccurrence> done = new ArrayList<EventChainOccurrence>();

		public Chain(String name, Item[] items) {
			super(name);
			this.items = items;
		}
	}
}
