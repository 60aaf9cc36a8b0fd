/*
 * Runs ScoreFDR_Double.main on small score tables in a temporary folder and checks the lines it
 * writes to scores.id.txt. Each test writes a header and rows, passes the file with -i plus any
 * options, and compares the output with the header and the targets it expects to keep.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScoreFDR_DoubleTest {

	static final String HEADER = "scan\tfile\tscore\tdelta\tmass\tcharge\tpeptide\tprotein\tcount";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The options are static fields, so each test resets them to stop values from carrying into
	 * the next test.
	 */
	@After
	public void restoreOptions(){
		ScoreFDR_Double.falseDiscoveryRate = 0.01;
		ScoreFDR_Double.MISSCLEAVAGE = 3;
		ScoreFDR_Double.Score = 0.0;
		ScoreFDR_Double.TAR_ID = 0;
		ScoreFDR_Double.DEC_ID = 0;
	}

	private static String row(double score, String peptide, String protein){
		return "1\tsample\t"+score+"\t0.1\t1000.0\t2\t"+peptide+"\t"+protein+"\t1";
	}

	/** Runs ScoreFDR_Double.main on a header and the rows in scores.txt or scores and returns the lines written. */
	private List<String> filter(String inputName, List<String> rows, String... options) throws Exception {
		File input = tmp.newFile(inputName);
		Files.write(input.toPath(), Arrays.asList(HEADER));
		Files.write(input.toPath(), rows, StandardOpenOption.APPEND);
		String[] args = new String[options.length+2];
		args[0] = "-i";
		args[1] = input.getPath();
		System.arraycopy(options, 0, args, 2, options.length);
		ScoreFDR_Double.main(args);
		// Both scores.txt and scores are expected to give scores.id.txt, so the extension is
		// dropped when the output is named.
		return Files.readAllLines(new File(tmp.getRoot(), "scores.id.txt").toPath());
	}

	@Test
	public void keepsHeaderAndTargetsAboveTheSharedCutoff() throws Exception {
		String t1 = row(5.0, "K.AKAAAAAK.A", "T1");	// 1 missed cleavage, as many as -m allows
		String t2 = row(4.5, "K.AAAAAAAK.A", "T2");
		String t3 = row(4.0, "K.AAAAAAAK.A", "T3");
		List<String> rows = Arrays.asList(t1, t2, t3,
				row(3.0, "K.AAAAAAAK.A", "T4"),	// equal to the cutoff
				row(6.0, "K.AAAAAAK.A", "T5"),	// shorter than 8
				row(6.0, "K.AKAKAAAK.A", "T6"),	// 2 missed cleavages
				row(4.2, "K.AAAAAAAK.A", "XXX_D1"),
				row(3.0, "K.AAAAAAAK.A", "XXX_D2"));	// the cutoff: 1 decoy over 3 targets

		// With -m 1, T1 passes but T6 does not; at the cutoff 3.0, one decoy (4.2) over three
		// targets is about 0.333, within 0.34.
		assertEquals(Arrays.asList(HEADER, t1, t2, t3), filter("scores.txt", rows, "-fdr", "0.34", "-m", "1"));
	}

	@Test
	public void keepsNoTargetWhenNoCutQualifiesAndAnInputWithoutExtensionIsRead() throws Exception {
		List<String> rows = Arrays.asList(
				row(3.0, "K.AAAAAAAK.A", "T1"),
				row(2.0, "K.AAAAAAAK.A", "T2"),
				row(3.5, "K.AAAAAAAK.A", "XXX_D1"),
				row(2.5, "K.AAAAAAAK.A", "XXX_D2"));

		// No cut meets the default rate of 0.01, so only the header is written.
		assertEquals(Arrays.asList(HEADER), filter("scores", rows));
	}

}
