/*
 * Holds upload, download and total byte counts as plain public fields.
 */
package com.application;

public class TrafficCounters
{
		public long uploadBytes;
		public long downloadBytes;
		public long totalBytes;
}
