/*
 * Replaces the platform's network-stats service in Robolectric with an in-memory list of traffic
 * records. add() stores records, and the shadowed queries filter them by network type, an
 * inclusive time window and optionally uid. Results come back as one summed bucket, or as a
 * NetworkStats whose shadow yields one bucket per matching record. The records are static and the
 * app's singletons keep their own manager, so install() must run before each test.
 */
package com.net.stats.testing;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.INetworkStatsService;
import android.net.NetworkTemplate;

import com.net.stats.usage2.AppStatsManager;
import com.net.stats.usage2.NetworkStatsHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test-only NetworkStatsManager answering from traffic records a test adds. Use with
 * {@code @Config(shadows = {ShadowNetworkStatsManager.class, ShadowNetworkStatsManager.ShadowStats.class})}
 * and call install() first in each test: it clears the records and gives the app a manager.
 */
@Implements(NetworkStatsManager.class)
public class ShadowNetworkStatsManager {
	/**
	 * Each entry is {type, uid, time, rx, tx}. It survives between tests until install() clears
	 * it.
	 */
	private static final List<long[]> records = new ArrayList<>();

	public static void install() {
		records.clear();
		// Registers a binder for the stats service so getSystemService can return a
		// NetworkStatsManager, which this shadow then answers.
		ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class, new INetworkStatsService.Default());
		// The app's singletons outlive a test and may have been built before the service existed.
		Object manager = RuntimeEnvironment.getApplication().getSystemService(Context.NETWORK_STATS_SERVICE);
		ReflectionHelpers.setField(NetworkStatsHelper.Instance, "networkStatsManager", manager);
		ReflectionHelpers.setField(AppStatsManager.Instance, "networkStatsManager", manager);
		// Sets AppStatsManager's appInfos to null, so nothing it built in an earlier test is
		// reused.
		ReflectionHelpers.setField(AppStatsManager.Instance, "appInfos", null);
	}

	/** Bytes received (rx) and sent (tx) by uid on a ConnectivityManager.TYPE_* network at a time. */
	public static void add(int type, int uid, long time, long rx, long tx) {
		records.add(new long[] {type, uid, time, rx, tx});
	}

	/**
	 * Type must match exactly, and uid only when given (null matches every uid). Both ends of the
	 * time window are inclusive, so a record at exactly end counts.
	 */
	private static List<long[]> select(int type, Integer uid, long start, long end) {
		List<long[]> result = new ArrayList<>();
		for (long[] r : records)
			if (r[0] == type && (uid == null || r[1] == uid) && r[2] >= start && r[2] <= end)
				result.add(r);
		return result;
	}

	@Implementation
	protected NetworkStats.Bucket querySummaryForDevice(int type, String subscriberId, long start, long end) {
		// Laid out like a record so fill() can read it: uid is UID_ALL, and rx and tx are summed
		// over all uids. An empty window gives 0 and 0.
		long[] sum = {type, NetworkStats.Bucket.UID_ALL, start, 0, 0};
		for (long[] r : select(type, null, start, end)) {
			sum[3] += r[3];
			sum[4] += r[4];
		}
		NetworkStats.Bucket bucket = new NetworkStats.Bucket();
		ShadowStats.fill(bucket, sum);
		return bucket;
	}

	@Implementation
	protected NetworkStats querySummary(int type, String subscriberId, long start, long end) {
		// Returns one bucket per matching record, with no merging by uid: two records from one uid
		// come back as two buckets.
		return ShadowStats.of(select(type, null, start, end));
	}

	@Implementation
	protected NetworkStats queryDetailsForUid(int type, String subscriberId, long start, long end, int uid) {
		return ShadowStats.of(select(type, uid, start, end));
	}

	@Implements(NetworkStats.class)
	public static class ShadowStats {
		private Iterator<long[]> buckets;

		/**
		 * Builds a real NetworkStats through its hidden constructor with null arguments. The no-op
		 * __constructor__ below stands in for the real constructor, so the nulls are never used.
		 * The shadow then iterates the given records.
		 */
		static NetworkStats of(List<long[]> records) {
			NetworkStats stats = ReflectionHelpers.callConstructor(NetworkStats.class,
					ClassParameter.from(Context.class, null), ClassParameter.from(NetworkTemplate.class, null),
					ClassParameter.from(int.class, 0), ClassParameter.from(long.class, 0L),
					ClassParameter.from(long.class, 0L), ClassParameter.from(INetworkStatsService.class, null));
			((ShadowStats) Shadow.extract(stats)).buckets = records.iterator();
			return stats;
		}

		/**
		 * Writes only uid, rx and tx into the bucket's private fields; every other bucket field
		 * stays as it was.
		 */
		static void fill(NetworkStats.Bucket bucket, long[] r) {
			ReflectionHelpers.setField(bucket, "mUid", (int) r[1]);
			ReflectionHelpers.setField(bucket, "mRxBytes", r[3]);
			ReflectionHelpers.setField(bucket, "mTxBytes", r[4]);
		}

		@Implementation
		protected void __constructor__(Context context, NetworkTemplate template, int flags, long start, long end, INetworkStatsService service) {
		}

		@Implementation
		protected boolean hasNextBucket() {
			return buckets.hasNext();
		}

		@Implementation
		protected boolean getNextBucket(NetworkStats.Bucket bucket) {
			// Returns false and leaves the bucket untouched once the records run out.
			if (!buckets.hasNext())
				return false;
			fill(bucket, buckets.next());
			return true;
		}

		/**
		 * close and finalize are emptied, so the real ones never run on an object whose real
		 * constructor never ran.
		 */
		@Implementation
		protected void close() {
		}

		@Implementation
		protected void finalize() {
		}
	}
}
