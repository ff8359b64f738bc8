package org.jivesoftware.openfire.plugin;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counters and load figures of the status plugin: how many status queries, subscriptions and sent
 * status changes there were, the CPU load (system load average per processor) and the network load
 * (bytes a second over all interfaces, from /proc/net/dev): the current one between the last two
 * collections and the average of the day so far.
 */
public class PerfmanCollector {
	private static final Logger Log = LoggerFactory.getLogger(PerfmanCollector.class);

	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private static final AtomicLong statusQueryCount = new AtomicLong();
	private static final AtomicLong statusSubscribeCount = new AtomicLong();
	private static final AtomicLong statusSendChangeCount = new AtomicLong();

	/**
	 * dayStartTime 0 marks that no sample has been taken yet.
	 */
	private static long dayStartTime = 0L;
	private static long dayStartBytes = 0L;
	private static long lastTime = 0L;
	private static long lastBytes = 0L;
	private static double curNetLoad = 0;
	private static double avgNetLoad = 0;

	public static void incrStatusQueryCaculater() {
		statusQueryCount.incrementAndGet();
	}

	public static void incrStatusSubscribeCaculater() {
		statusSubscribeCount.incrementAndGet();
	}

	public static void incrStatusSendChangeCaculater() {
		statusSendChangeCount.incrementAndGet();
	}

	/** Takes a sample of the network byte counters and updates the current and the day's network load. */
	public static synchronized void collectNetPerfman() {
		long now = System.currentTimeMillis();
		long bytes = readNetBytes();
		// The first sample, and the first one 24 hours or more after the day began, only set a new
		// baseline; both loads keep their earlier values until the next call.
		if (dayStartTime == 0L || now - dayStartTime >= DAY_MILLIS) {
			dayStartTime = now;
			dayStartBytes = bytes;
		} else if (now > lastTime) {
			// E.g. 5,000,000 more bytes over 2,000 ms gives 2,500,000 bytes a second.
			curNetLoad = (bytes - lastBytes) * 1000.0 / (now - lastTime);
			avgNetLoad = (bytes - dayStartBytes) * 1000.0 / (now - dayStartTime);
		}
		lastTime = now;
		lastBytes = bytes;
	}

	public static double getCpuLoadAverage() {
		double load = ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
		// A negative load average means it is unavailable and reports 0; e.g. load 6.0 on 4
		// processors gives 1.5.
		return load < 0 ? 0 : load / Runtime.getRuntime().availableProcessors();
	}

	public static synchronized double getCurNetLoadAverage() {
		return curNetLoad;
	}

	public static synchronized double getAvgNetLoadAverage() {
		return avgNetLoad;
	}

	/** Received plus sent bytes of all interfaces; 0 where /proc/net/dev cannot be read. */
	private static long readNetBytes() {
		long total = 0L;
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/dev"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// The two header lines have no colon and are skipped.
				int colon = line.indexOf(':');
				if (colon < 0) {
					continue;
				}
				String[] fields = line.substring(colon + 1).trim().split("\\s+");
				// After the interface name, field 0 is received bytes and field 8 transmitted
				// bytes; the loopback interface is counted too.
				total += Long.parseLong(fields[0]) + Long.parseLong(fields[8]);
			}
		} catch (Exception e) {
			Log.debug("read network counters failed: {}", e.getMessage());
		}
		// After a failure part way, the sum of the lines already read is returned.
		return total;
	}
}
