/*
 * Holds the app's C2D_MESSAGE custom permission name as a constant.
 */
package com.net.monitor;

public final class Manifest {
	public final static class permission {
		public final static String C2D_MESSAGE = "com.net.monitor.permission.C2D_MESSAGE";
	}
}
