/*
 * Checks that testSwitchCopy names and sizes its result and measures a positive bandwidth for 64
 * bytes. It also checks that a size of 2^32 bytes gives null.
 */
package org.zenrovel.membandboost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MembandBenchmarkTest {
	@Test
	void timesACopyOfTheGivenSize() {
		BandwidthTest bwt = MembandBenchmark.testSwitchCopy(64);
		assertEquals("switchcopy", bwt.getTestName());
		assertEquals(64, bwt.getSizeBytes());
		assertTrue(bwt.getBandwidthBytes() > 0);
		assertNull(MembandBenchmark.testSwitchCopy(1L << 32));
	}
}
