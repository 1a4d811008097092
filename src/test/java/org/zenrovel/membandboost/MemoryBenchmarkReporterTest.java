/*
 * Checks MemoryBenchmarkReporter's size formatting and its two reports. The console table is
 * captured by swapping System.out, and the CSV is written to a temporary directory. Both have one
 * row per size and one column per test name, with N/A where a name has no result at that size.
 */
package org.zenrovel.membandboost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MemoryBenchmarkReporterTest {
	@Test
	void formatSizeAtEachUnit() {
		assertEquals("1023 B", MemoryBenchmarkReporter.formatSize(1023));
		assertEquals("1.5 KB", MemoryBenchmarkReporter.formatSize(1536));
		assertEquals("2.0 MB", MemoryBenchmarkReporter.formatSize(2L << 20));
		assertEquals("3.0 GB", MemoryBenchmarkReporter.formatSize(3L << 30));
		// TB is the largest unit, so 2048 TB is not carried higher.
		assertEquals("2048.0 TB", MemoryBenchmarkReporter.formatSize(2048L << 40));
	}

	@Test
	void reportsHaveARowPerSizeAndNAForAMissingResult(@TempDir Path dir) throws Exception {
		List<BandwidthTest> results = List.of(
				new BandwidthTest("a", (size) -> {}, 1, 1000000L),
				new BandwidthTest("b", (size) -> {}, 1, 1000000L),
				new BandwidthTest("a", (size) -> {}, 2, 1000000L));
		results.forEach(BandwidthTest::run);
		List<Long> sizes = List.of(1L, 2L);

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			MemoryBenchmarkReporter.printReport(results, sizes, "TITLE");
		} finally {
			// Restoring System.out in finally keeps a failing report from leaving later output
			// captured.
			System.setOut(out);
		}
		String row = printed.toString().lines().filter((l) -> l.startsWith("2 B")).findFirst().get();
		assertTrue(row.matches("2 B +\\| \\d.*/s \\d+ns +\\| N/A +"), row);

		Path csv = dir.resolve("memory_benchmark.csv");
		MemoryBenchmarkReporter.printCSVReport(results, sizes, csv.toString());
		List<String> lines = Files.readAllLines(csv);
		assertEquals(3, lines.size());
		assertEquals("Size (Bytes),a (B/s),b (B/s)", lines.get(0));
		assertTrue(lines.get(1).matches("1,[\\d.]+,[\\d.]+"), lines.get(1));
		// Test b ran only at size 1, so its size-2 cell is N/A, while the header lists a then b.
		assertTrue(lines.get(2).matches("2,[\\d.]+,N/A"), lines.get(2));
	}
}
