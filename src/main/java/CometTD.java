/*
 * Computes per-group score cutoffs for a 16-column tab-separated search result file by
 * target-decoy counting, then writes out the target rows that pass. execute parses flags into
 * static fields and derives the output name. run then calls targetdecoy, which files each row's
 * sp_score under target or decoy by charge and number of enzymatic termini and asks thresholding
 * for each group's cutoff. getSummary then rereads the file and keeps rows above their group's
 * cutoff. The two passes share only the static cutOff table and settings, so targetdecoy must
 * finish before getSummary runs.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

public class CometTD {

	static double randomLine = .1;
	
	static int minPeptLen = 8;
	static int MAXCHARGE= 4;
	static int MAXNTT = 3;
	static int MISSCLEAVAGE = 2;
	static ProtCutter CUTTER = new ProtCutter("Trypsin", "", "KR", true);
	static String decoyTag = "dec_";
	static double falseDiscoveryRate = .01;
	/**
	 * Indexed by charge (1 to MAXCHARGE) and number of enzymatic termini (0 to MAXNTT-1).
	 * targetdecoy fills it and getSummary reads it.
	 */
	static double[][] cutOff;
	
	static int MATROW = 501;
	static int MATCOL = 22;
	static int MATSHIFT = 250;
	
	//cutOff[charge][NTT];
	
	static int spectrum_level=0;
	static int peptide_level=1;
	static int at_least_spec_hit = 1;		//at least N number of spectra are to be identified for the peptide
	static int at_least_pept_hit = 1;

	public static void main(String[] args) throws Exception {
		try{
		execute(args);
		} catch(Exception e) {
			e.printStackTrace();
			System.out.println("Abnormal Termination");
			System.exit(1);
		}
	}
	
	/**
	 * Writes shared static fields, so the values hold for every later use of the class; execute
	 * still resets decoyTag and targetdecoy reallocates cutOff.
	 */
	public CometTD(String dec, double fdr){
		decoyTag = dec;
		falseDiscoveryRate = fdr;
		cutOff = new double[MAXCHARGE+1][MAXNTT];
	}
	
	public static void execute(String[] args) throws Exception{
		String result = "";
		String idoutfile="";
		String ptmoutfile = "";
		
		int requirement = 0;
		// Reset before parsing so only -d can change the tag, overriding whatever the constructor
		// set.
		decoyTag = "XXX_";
		// Each flag consumes the next argument. A flag given last with no value, and any unknown
		// argument, are skipped; -i is the only flag counted as required.
		for(int i=0; i< args.length; i++){
			if( args[i].equals("-i") ) {i++; if(i < args.length) {result = args[i]; requirement++;} }
			else if( args[i].equals("-m") ) { i++;if(i < args.length) MISSCLEAVAGE = Integer.parseInt(args[i]); }
			else if( args[i].equals("-len") ){ i++; if(i < args.length) minPeptLen = Integer.parseInt(args[i]); }
			else if( args[i].equals("-fdr") ) { i++; if(i < args.length) falseDiscoveryRate = Double.parseDouble(args[i]); }
			else if( args[i].equals("-d") ) { i++; if(i < args.length) decoyTag = args[i]; }
			else if( args[i].equals("-o") ) { i++; if(i < args.length) idoutfile = args[i]; }
		}
		
		if(requirement < 1){
			System.out.println("-i inputfile");
			return;
		}

		System.out.println("To Analyze     : "+result);
		System.out.println("Designated FDR : "+falseDiscoveryRate);
		System.out.println("Decoy Proteins starting with "+decoyTag);
		System.out.println();
		
		int dot = result.lastIndexOf('.');
		// The extension is cut only when the last dot lies after the last path separator: with '/'
		// as separator, "data/run.txt" gives the id file "data/run.id.txt", while "v1.2/run" keeps
		// the whole name.
		String raw_name = dot > result.lastIndexOf(File.separatorChar) ? result.substring(0, dot) : result;
		if(idoutfile.equals(""))
			idoutfile = raw_name+".id.txt";
		if(ptmoutfile.equals(""))
			ptmoutfile = raw_name+".ptm.txt";
		run(result, idoutfile, ptmoutfile);
	}

	public static void run(String results, String outfile, String matfile) throws IOException {
		
		targetdecoy(results);
		
		getSummary(results, outfile, matfile);

	}

	private static void targetdecoy(String results) throws IOException{
		cutOff = new double[MAXCHARGE+1][MAXNTT];
		ArrayList<Double>[][] targetDist = new ArrayList[MAXCHARGE+1][MAXNTT];
		ArrayList<Double>[][] decoyDist = new ArrayList[MAXCHARGE+1][MAXNTT];
		for(int i=1; i<=MAXCHARGE; i++)
			for(int j=0; j<MAXNTT; j++){
				targetDist[i][j] = new ArrayList<Double>();
				decoyDist[i][j] = new ArrayList<Double>();
				// Every group starts with an infinite cutoff, so a group left empty rejects all of
				// its rows in getSummary.
				cutOff[i][j] = Double.POSITIVE_INFINITY;
			}
		
		String buf;
		BufferedReader in = new BufferedReader(new FileReader(results));
		
		while((buf=in.readLine()) != null){
			StringTokenizer tok = new StringTokenizer(buf, "\t");
			if(tok.countTokens() != 16)
				continue;

			// Columns used are 2 charge, 8 sp_score, 11 plain_peptide, 12 peptide with its
			// flanking residues, and 15 protein; the other reads only advance the tokenizer.
			tok.nextToken();
			String charge = tok.nextToken();
			tok.nextToken();
			tok.nextToken();
			tok.nextToken();
			tok.nextToken();
			tok.nextToken();
			String sp_score = tok.nextToken();
			tok.nextToken();
			tok.nextToken();
			String plain_peptide = tok.nextToken();
			String peptide = tok.nextToken();
			tok.nextToken();
			tok.nextToken();
			String protein = tok.nextToken();
			tok.nextToken();

			// These three filters match those in getSummary, so each cutoff is learned on the same
			// rows it is later applied to.
			if(plain_peptide.contains("_"))
				continue;
			if(plain_peptide.length() < minPeptLen)
				continue;
			if(getMissCleavages(peptide) > MISSCLEAVAGE)
				continue;
			
			int cs = Integer.parseInt(charge);
			// Charges above MAXCHARGE share the last group; for example, rows with charge 5 and
			// charge 6 both land in group 4.
			if(cs > MAXCHARGE)
				cs = MAXCHARGE;
			int ntt = getNTT(peptide,0);
			if(protein.startsWith(decoyTag)){
				decoyDist[cs][ntt].add(Double.parseDouble(sp_score));
			} else {
				targetDist[cs][ntt].add(Double.parseDouble(sp_score));
			}

		}
		in.close();
		
		for(int i=1; i<=MAXCHARGE; i++)
			for(int j=MAXNTT-1; j>-1; j--){
				if(targetDist[i][j].size() == 0 && decoyDist[i][j].size() == 0)
					continue;
				System.out.print("_TargetDecoy for Charge State: ");
				if(i==MAXCHARGE)
					System.out.print("equal to or more than ");
				System.out.println(i + ", No. of Enzymatic Termini: "+j);
				cutOff[i][j] = thresholding(targetDist[i][j], decoyDist[i][j]);
			}

		System.out.println("_Analysis Report_");
	}
	
	/**
	 * Both lists are sorted best score first. The result is the lowest decoy score at which the
	 * decoys-per-target ratio stays within falseDiscoveryRate while keeping the most targets. It
	 * is 0.0 when all rows already pass, and infinite when no cut qualifies or there are no
	 * targets, so that the group keeps no row.
	 */
	private static double thresholding(ArrayList<Double> target, ArrayList<Double> decoy) {

		Collections.sort(target, Collections.reverseOrder());
		Collections.sort(decoy, Collections.reverseOrder());
		
		int tarSize = target.size();
		int decSize = decoy.size();
		
		if(tarSize == 0){
			System.out.printf("Not identified\r\n\r\n");
			return Double.POSITIVE_INFINITY;
		}

		int t_i = 0;
		int d_i = 0;

		int targetHit = 0;
		int decoyHit = 0;
		double threshold = Double.POSITIVE_INFINITY;
		
		// Decoy-to-target fraction over the whole group. For example, 1 decoy and 200 targets give
		// 0.005, within the default 0.01, so every row passes.
		if((double)decSize/tarSize <= falseDiscoveryRate){
			threshold = 0.0;
			targetHit = tarSize;
			decoyHit = decSize;
		} else {
			// At decoy d_i, t_i counts targets scoring strictly above it and d_i counts decoys
			// ranked before it. With targets 9,8,7,6, decoys 6.5,5 and FDR 0.01, the first decoy
			// gives 0/3 and sets threshold 6.5; the second gives 1/4 and is rejected. When t_i is
			// 0 the ratio is NaN or infinite and the test fails.
			for(d_i = 0; d_i < decSize; d_i++){
				while(t_i<tarSize && target.get(t_i) > decoy.get(d_i))
					t_i++;

				if((double)d_i/t_i <= falseDiscoveryRate)
					if(targetHit < t_i){
						targetHit = t_i;
						decoyHit = d_i;
						threshold = decoy.get(d_i);
					}
			}		
		}
		
		if(targetHit==0)
			System.out.printf("Not identified\r\n\r\n");
		else
			System.out.printf("Threshold=%.4f | FDR= %.2f%% | Target= %d | Decoy= %d\r\n\r\n", threshold, (double)decoyHit/targetHit*100, targetHit, decoyHit);
		return threshold;
	}
	
	/**
	 * A row passes only when its score is strictly above its group cutoff, so the decoy whose
	 * score became the cutoff is itself dropped. Passing target rows are copied unchanged after
	 * the header line; passing decoys are only counted.
	 */
	private static void getSummary(String results, String outfile, String matfile) throws IOException {

		int TAR_ID = 0;
		int DEC_ID = 0;
		
		PrintWriter idout = new PrintWriter(new BufferedWriter(new FileWriter(outfile)));
		idout.println("scan	charge	exp_neutral_mass	calc_neutral_mass	e-value	xcorr	delta_cn	sp_score	ions_matched	ions_total	plain_peptide	peptide	prev_aa	next_aa	protein	duplicate_protein_count");

		String buf;
		BufferedReader in = new BufferedReader(new FileReader(results));
		
		while((buf=in.readLine()) != null){
			StringTokenizer tok = new StringTokenizer(buf, "\t");
			if(tok.countTokens() != 16)
				continue;

			tok.nextToken();
			String charge = tok.nextToken();
			tok.nextToken();
			tok.nextToken();
			tok.nextToken();
			tok.nextToken();
			tok.nextToken();
			String sp_score = tok.nextToken();
			tok.nextToken();
			tok.nextToken();
			String plain_peptide = tok.nextToken();
			String peptide = tok.nextToken();
			tok.nextToken();
			tok.nextToken();
			String protein = tok.nextToken();
			tok.nextToken();

			if(plain_peptide.contains("_"))
				continue;
			if(plain_peptide.length() < minPeptLen)
				continue;
			if(getMissCleavages(peptide) > MISSCLEAVAGE)
				continue;
			
			int cs = Integer.parseInt(charge);
			if(cs > MAXCHARGE)
				cs = MAXCHARGE;
			int ntt = getNTT(peptide,0);
			
			if(Double.parseDouble(sp_score) <= cutOff[cs][ntt])
				continue;
			if(protein.startsWith(decoyTag)){
				DEC_ID++;
				continue;
			}

			idout.println(buf);
			TAR_ID++;

		}
		
		in.close();
		idout.close();

		System.out.printf("At designated FDR %.2f%%, Overall No. Identifications: %d\n", falseDiscoveryRate*100, TAR_ID);
		System.out.printf("Actual FDR= %.2f%% | Target= %d | Decoy= %d\n", (double)DEC_ID/TAR_ID*100, TAR_ID, DEC_ID);
	}
	
	/**
	 * Characters 0 and 1 and the last two are the flanking residues and their separators.
	 * Non-letters such as modification marks are dropped, then each adjacent residue pair that the
	 * cutter reports as a cleavage adds one. Returns 0 when the cutter is not specified.
	 */
	private static int getMissCleavages(String peptide) {

		if(!CUTTER.isSpecified())
			return 0;

		int len = peptide.length();
		StringBuffer sequence = new StringBuffer();

		for(int i=2; i<len-2; i++)
			if(Character.isLetter(peptide.charAt(i)))
				sequence.append(peptide.charAt(i));

		len = sequence.length()-1;
		int mis = 0;

		for(int i=0; i<len; i++)
			if(CUTTER.isCleavage(sequence.charAt(i), sequence.charAt(i+1)))
				mis++;

		return mis;
	}

	/**
	 * Counts peptide ends that fit the enzyme, from 0 to 2. An end counts when its flank is '-',
	 * or when the cutter reports a cleavage between the flank (index 0 or the last index) and the
	 * neighbouring residue.
	 */
	private static int getNTT(String peptide, int start) {

		int ntt = 0;
		int len = peptide.length();
		int last = len-3;
		// Scans back from just before the C-terminal separator for the last letter, skipping
		// trailing modification marks; if none is found, len-3 is kept.
		for(int i=len-3; i>2; i--)
			if(Character.isLetter(peptide.charAt(i))){
				last = i;
				break;
			}

		if(peptide.charAt(0)!='-'){
			if(CUTTER.isCleavage(peptide.charAt(0), peptide.charAt(2)))
				ntt++;
		} else
			ntt++;

		if(peptide.charAt(len-1) == '-')
			ntt++;
		else if(CUTTER.isCleavage(peptide.charAt(last), peptide.charAt(len-1)))
			ntt++;

		return ntt;
	}
	
}
