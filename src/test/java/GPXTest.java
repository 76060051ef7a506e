import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class GPXTest {
	/**
	 * Each run overwrites this file and removeTrack deletes it afterwards, so anything already at
	 * this path is lost.
	 */
	private static final File TRACK = new File("/Users/sampleuser/Downloads/Cohutta Cat Route 2016.GPX");

	private String run(int points) throws Exception {
		StringBuilder gpx = new StringBuilder("<gpx><trk><trkseg>");

		// Due north, 0.05 degrees (about 3.46 miles) per point, climbing 10 m per point.
		for (int i = 0; i < points; i++) {
			gpx.append("<trkpt lat=\"").append(34 + i * 0.05).append("\" lon=\"-84.5\"><ele>").append(100 + i * 10).append("</ele></trkpt>");
		}

		TRACK.getParentFile().mkdirs();
		Files.write(TRACK.toPath(), gpx.append("</trkseg></trk></gpx>").toString().getBytes());

		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();

		// Main's printed report is captured here; the finally restores System.out even when main
		// throws.
		System.setOut(new PrintStream(captured));

		try {
			GPX.main(new String[0]);
		} finally {
			System.setOut(out);
		}

		return captured.toString();
	}

	@AfterEach
	public void removeTrack() {
		TRACK.delete();
	}

	@Test
	public void reportsEachRangeOfATrackThatPassesIt() throws Exception {
		// 90 points span 89 × 0.05 degrees, about 308 miles, which is enough to pass the first
		// three 86-mile ranges.
		String[] lines = run(90).split("\\R");

		assertEquals("0.0 => 86.0", lines[0]);

		int second = java.util.Arrays.asList(lines).indexOf("86.0 => 172.0");
		int third = java.util.Arrays.asList(lines).indexOf("172.0 => 258.0");

		// indexOf gives -1 for a missing line, so this checks that both ranges are present and in
		// order.
		assertTrue(second > 0 && third > second);

		// Steps counted in the first range, then its climb in feet: 10 m a step, corrected.
		int steps = Integer.parseInt(lines[1]);

		assertEquals(steps * 10 * GPX.METER_TO_FEET * GPX.ELE_CORRECTION, Double.parseDouble(lines[6]), 1e-6);
		assertEquals(0.0, Double.parseDouble(lines[7]));
	}

	@Test
	public void reportsNothingForARangeTheTrackNeverPasses() throws Exception {
		// About 100 miles: the first range is reported, the two after it are not.
		String output = run(30);

		assertTrue(output.startsWith("0.0 => 86.0"));
		assertFalse(output.contains("86.0 => 172.0"));
	}
}
