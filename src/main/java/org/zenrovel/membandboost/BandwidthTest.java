/*
 * Runs a consumer with a fixed byte size through CodePerformanceTester and turns the measured runs
 * per second into bytes per second.
 */
package org.zenrovel.membandboost;

import java.util.function.Consumer;

import org.zenrovel.acclerate.CodePerformanceTester;

public class BandwidthTest extends CodePerformanceTester {
	private long sizeBytes;
	private double bandwidthBytes;
	
	public long getSizeBytes() {
		return this.sizeBytes;
	}

	public double getBandwidthBytes() {
		return bandwidthBytes;
	}
	public BandwidthTest(String testName,Consumer<Long> target, long sizeBytes, long testTime) {
		super(testName, () -> {
			target.accept(sizeBytes);
	    }, testTime);
		this.sizeBytes = sizeBytes;
	}
	public BandwidthTest(String testName,Consumer<Long> target, long sizeBytes) {
		super(testName, () -> {
			target.accept(sizeBytes);
		});
		this.sizeBytes = sizeBytes;
	}
	@Override
	public void run() {
		super.run();
	    // Valid only after run: 1,000,000 runs per second at 4096 bytes gives 4,096,000,000 bytes
	    // per second.
	    bandwidthBytes = getRunSpeedPerSecond() * sizeBytes;
	}

}
