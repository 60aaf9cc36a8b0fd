import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CometTDTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The static options are put back after each test so that -fdr 0.3 or -d DECOY_ from one test
	 * cannot carry into the next.
	 */
	@After
	public void restoreOptions(){
		CometTD.falseDiscoveryRate = .01;
		CometTD.decoyTag = "dec_";
	}

	/** A 16-column row; the plain peptide is the flanked one without its flanks. */
	private static String row(int charge, double spScore, String peptide, String protein){
		// Drops the one-residue flanks and their dots: K.AAAAAAAK.A gives AAAAAAAK.
		String plain = peptide.substring(2, peptide.length()-2);
		return "1\t"+charge+"\t1000.0\t1000.0\t0.01\t2.0\t0.1\t"+spScore+"\t10\t20\t"+plain+"\t"+peptide+"\tK\tA\t"+protein+"\t1";
	}

	/** Runs CometTD.main on the rows in results.txt or results and returns the rows written after the output header. */
	private List<String> filter(String inputName, List<String> rows, String... options) throws Exception {
		File input = tmp.newFile(inputName);
		Files.write(input.toPath(), rows);
		String[] args = new String[options.length+2];
		args[0] = "-i";
		args[1] = input.getPath();
		System.arraycopy(options, 0, args, 2, options.length);
		CometTD.main(args);
		// Output is expected beside the input as results.id.txt, whether the input is results.txt
		// or results.
		List<String> out = Files.readAllLines(new File(tmp.getRoot(), "results.id.txt").toPath());
		return out.subList(1, out.size());
	}

	@Test
	public void keepsTargetsAboveEachChargeAndNttCutoff() throws Exception {
		String t1 = row(2, 100, "K.AAAAAAAK.A", "T1");
		String t2 = row(2, 90, "K.AKAKAAAK.A", "T2");	// 2 missed cleavages, as many as -m allows
		String t3 = row(2, 80, "K.AAAAAAAK.A", "T3");
		String t4 = row(2, 70, "K.AAAAAAAK.A", "T4");
		String semi = row(2, 20, "A.AAAAAAAK.A", "T9");	// NTT 1: a group with no decoys, cutoff 0
		String c4 = row(4, 50, "K.AAAAAAAK.A", "T10");
		List<String> rows = Arrays.asList(
				"scan\tcharge\texp_neutral_mass\tcalc_neutral_mass\te-value\txcorr\tdelta_cn\tsp_score\tions_matched\tions_total\tplain_peptide\tpeptide\tprev_aa\tnext_aa\tprotein\tduplicate_protein_count",
				// charge 2, NTT 2: the cutoff is the decoy at 60 (1 decoy over 4 targets)
				t1, t2, t3, t4,
				row(2, 60, "K.AAAAAAAK.A", "T5"),	// equal to the cutoff
				row(2, 55, "-.MAAAAAAA.-", "T6"),	// protein termini count as enzymatic: NTT 2
				row(2, 85, "K.AAAAAAAK.A", "XXX_D1"),
				row(2, 60, "K.AAAAAAAK.A", "XXX_D2"),
				row(2, 95, "K.AAAAAAK.A", "T7"),	// shorter than 8
				row(2, 95, "K.AKAKAKAK.A", "T8"),	// 3 missed cleavages
				semi,
				// charges above 4 join charge 4: the cutoff is the charge-5 decoy at 45
				c4,
				row(4, 40, "K.AAAAAAAK.A", "T11"),
				row(5, 45, "K.AAAAAAAK.A", "XXX_D3"),
				// charge 3: every decoy outscores the targets, so no cut qualifies
				row(3, 90, "K.AAAAAAAK.A", "T12"),
				row(3, 80, "K.AAAAAAAK.A", "T13"),
				row(3, 95, "K.AAAAAAAK.A", "XXX_D4"),
				row(3, 85, "K.AAAAAAAK.A", "XXX_D5"));

		// Kept rows keep input order; T5, equal to its cutoff, is dropped, so a target must score
		// strictly above it.
		assertEquals(Arrays.asList(t1, t2, t3, t4, semi, c4), filter("results.txt", rows, "-fdr", "0.3"));
	}

	@Test
	public void decoyPrefixComesFromTheDOptionAndAnInputWithoutExtensionIsRead() throws Exception {
		String target = row(2, 10, "K.AAAAAAAK.A", "T1");
		// With -d DECOY_, DECOY_D1 at 5 is the decoy that sets the cutoff, so only the target at
		// 10 is kept.
		List<String> rows = Arrays.asList(target, row(2, 5, "K.AAAAAAAK.A", "DECOY_D1"));

		assertEquals(Arrays.asList(target), filter("results", rows, "-d", "DECOY_"));
	}

}
