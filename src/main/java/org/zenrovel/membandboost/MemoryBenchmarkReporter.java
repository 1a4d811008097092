package org.zenrovel.membandboost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MemoryBenchmarkReporter {

    /**
     * Formats and prints benchmark results in a table format.
     * 
     * @param results The list of benchmark results
     * @param sizes   The list of block sizes that were tested
     * @param title   The title of the benchmark report
     */
    public static void printReport(List<BandwidthTest> results, List<Long> sizes, String title) {
	if (results == null || results.isEmpty() || sizes == null || sizes.isEmpty()) {
	    System.out.println("No benchmark results to display.");
	    return;
	}

	// Get all operation names from the results
	List<String> operationNames = new ArrayList<>();
	for (BandwidthTest result : results) {
	    // Keeps first-seen order so that columns follow the order of the results; a linear
	    // contains check is quadratic in the number of distinct names.
	    if (!operationNames.contains(result.getTestName())) {
		operationNames.add(result.getTestName());
	    }
	}

	// Create a map for easy result lookup
	Map<Long, Map<String, BandwidthTest>> resultMap = groupResultsBySizeAndOperation(results);

	// Print report header
	printHeader(title);

	// Print column headers
	printTableHeader(operationNames);

	// Print rows for each size and its results
	printTableBody(sizes, resultMap, operationNames);

	// Print footer
	printFooter();
    }

    /**
     * Groups benchmark results by block size and operation name
     */
    private static Map<Long, Map<String, BandwidthTest>> groupResultsBySizeAndOperation(List<BandwidthTest> results) {
	// Keyed by the boxed size, so lookups with the sizes list match by value; a size that appears
	// in no result simply has no entry.
	return results.stream().collect(Collectors.groupingBy(result -> result.getSizeBytes(),
		Collectors.toMap(result -> result.getTestName(), result -> result,
			(existing, replacement) -> existing // In case of duplicates, keep the first one
		)));
    }

    /**
     * Prints the report header
     */
    private static void printHeader(String title) {
	int width = 180;
	System.out.println("\n" + "=".repeat(width));
	System.out.println(title);
	System.out.println("=".repeat(width));
    }

    /**
     * Prints the table header row with operation names
     */
    private static void printTableHeader(List<String> operationNames) {
	System.out.printf("%-15s", "Size");

	for (String op : operationNames) {
	    System.out.printf(" | %-25s", op);
	}
	System.out.println();

	// Print separator
	System.out.println("-".repeat(180));
    }

    /**
     * Prints the table body with results for each size
     */
    private static void printTableBody(List<Long> sizes, Map<Long, Map<String, BandwidthTest>> resultMap,
	    List<String> operationNames) {

	for (long size : sizes) {
	    System.out.printf("%-15s", formatSize(size));

	    Map<String, BandwidthTest> sizeResults = resultMap.get(size);

	    for (String op : operationNames) {
		BandwidthTest result = (sizeResults != null) ? sizeResults.get(op) : null;

		// A result that never ran is shown as N/A rather than a bandwidth, the same as a size or
		// operation with no result at all.
		if (result != null && result.getRunCounter() > 0) {
		    // Format bandwidth in human-readable form (MB/s, GB/s, etc.)
		    // and time per run in nanoseconds
		    System.out.printf(" | %-25s", formatSize((long) result.getBandwidthBytes()) + "/s "
			    + result.getTimePerRun() + "ns");
		} else {
		    System.out.printf(" | %-25s", "N/A");
		}
	    }
	    System.out.println();
	}
    }

    /**
     * Prints the report footer
     */
    private static void printFooter() {
	System.out.println("=".repeat(180));
    }

    /**
     * Formats bytes into a human-readable size (KB, MB, GB, etc.)
     */
    static String formatSize(long bytes) {
	// Negative inputs fall into this branch and print as plain bytes.
	if (bytes < 1024) {
	    return bytes + " B";
	}

	// The first threshold is int arithmetic; later ones use 1024L because 1024^3 overflows int
	// only when multiplied once more, so the long literal must come first.
	if (bytes < 1024 * 1024) {
	    return String.format("%.1f KB", bytes / 1024.0);
	}

	if (bytes < 1024L * 1024 * 1024) {
	    return String.format("%.1f MB", bytes / (1024.0 * 1024));
	}

	if (bytes < 1024L * 1024 * 1024 * 1024) {
	    return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
	}

	// Everything from 1024^4 up is shown in TB, so larger values give numbers above 1024.0 TB.
	return String.format("%.1f TB", bytes / (1024.0 * 1024 * 1024 * 1024));
    }

    /**
     * Prints detailed report in CSV format for importing into spreadsheets
     */
    public static void printCSVReport(List<BandwidthTest> results, List<Long> sizes, String filename) {
	// Get all operation names from the results
	List<String> operationNames = new ArrayList<>();
	// Unlike printReport, this method does not check for null or empty input; a null results list
	// throws here.
	for (BandwidthTest result : results) {
	    if (!operationNames.contains(result.getTestName())) {
		operationNames.add(result.getTestName());
	    }
	}

	StringBuilder csv = new StringBuilder();

	// Header row
	csv.append("Size (Bytes),");
	for (String op : operationNames) {
	    csv.append(op).append(" (B/s),");
	}
	// Safe to strip the trailing separator: the header always contains "Size (Bytes)," so the last
	// character is a comma even when no operation names exist.
	csv.deleteCharAt(csv.length() - 1); // Remove last comma
	csv.append("\n");

	// Group results by size and operation
	Map<Long, Map<String, BandwidthTest>> resultMap = groupResultsBySizeAndOperation(results);

	// Data rows
	for (long size : sizes) {
	    csv.append(size).append(",");

	    Map<String, BandwidthTest> sizeResults = resultMap.get(size);

	    for (String op : operationNames) {
		BandwidthTest result = (sizeResults != null) ? sizeResults.get(op) : null;

		if (result != null && result.getRunCounter() > 0) {
		    csv.append(String.format("%.2f", result.getBandwidthBytes()));
		} else {
		    csv.append("N/A");
		}
		csv.append(",");
	    }
	    // Each row ends with "size," before the operation cells, so a comma is always the last
	    // character here, even with no operations.
	    csv.deleteCharAt(csv.length() - 1); // Remove last comma
	    csv.append("\n");
	}

	// Print CSV output, and write it to filename
	System.out.println("\nCSV Report:");
	System.out.println(csv.toString());
	try {
	    Files.writeString(Path.of(filename), csv);
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }
}
