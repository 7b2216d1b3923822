package com.eg.jtm.discovery;

/**
 * Port helpers of server discovery.
 */
public final class PortUtils {
	private PortUtils() {
	}

	public static void sleep(final long millis) {
		try {
			Thread.sleep(millis);
		} catch (final InterruptedException e) {
			// Restores the interrupt flag so the caller can still see the interruption. The sleep
			// just ends early.
			Thread.currentThread().interrupt();
		}
	}

	// a TCP port number from 1 to 65535
	public static boolean isValidPort(final String port) {
		try {
			final int value = Integer.parseInt(port.trim());
			return value > 0 && value <= 65535;
		} catch (final Exception e) {
			return false;
		}
	}
}
