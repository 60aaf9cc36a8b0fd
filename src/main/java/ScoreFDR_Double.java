/*
 * Picks one xcorr cutoff for a 9-column tab-separated search result file by target-decoy counting,
 * then copies the target rows above it. main parses flags and opens the output, then runs
 * targetdecoy. targetdecoy filters rows by peptide length and missed cleavages, splits xcorr
 * values by whether the protein starts with DecoyHeader, and stores thresholding's cutoff in
 * Score. getSummary then rereads the file, applies the same filters and the cutoff, writes passing
 * target rows and prints the actual FDR. The passes share Score, the counters and the writer
 * through static fields, so targetdecoy must run first.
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

public class ScoreFDR_Double {


	static int MISSCLEAVAGE = 3;	// number of missed cleavages
	static int minPeptLen =  8;
	
	static int MAXCHARGE = 4;
	static int MAXNTT = 3;
	
	/**
	 * Global xcorr cutoff; getSummary keeps rows strictly above it. It stays 0.0 if targetdecoy
	 * finds no usable rows.
	 */
	static double Score = 0.0;
	
	static int[][] TC = new int[MAXCHARGE+1][MAXNTT];	// target count by chargestate - NTT
	static int[][] DC = new int[MAXCHARGE+1][MAXNTT];	// decoy count
	static int TAR_ID = 0;
	static int DEC_ID = 0;
	
	static ProtCutter CUTTER = new ProtCutter("Trypsin", "", "KR", true);
	static double falseDiscoveryRate = 0.01;	//target false discovery rate

	/**
	 * Opened by main before both passes and closed after getSummary; only getSummary writes to it.
	 */
	static PrintWriter output;
	static String DecoyHeader = "XXX_";
	
	/**
	 * Returns a percentage, so callers comparing it with falseDiscoveryRate divide by 100. For
	 * example, 3 decoys and 200 targets give 1.5. With TAR_ID zero the result is infinite or NaN.
	 */
	public static double FDRCal(int DEC_ID, int TAR_ID){
		return ((double) DEC_ID / TAR_ID * 100);
	}
	
	public static void main(String[] args) throws NumberFormatException,
			IOException {

		String result = "";
		String idoutfile="";
		int requirement = 0;
		for(int i=0; i< args.length; i++){
			if( args[i].equals("-i") ) {i++; if(i < args.length) {result = args[i]; requirement++;} }
			else if( args[i].equals("-m") ) { i++;if(i < args.length) MISSCLEAVAGE = Integer.parseInt(args[i]); }
			else if( args[i].equals("-len") ){ i++; if(i < args.length) minPeptLen = Integer.parseInt(args[i]); }
			else if( args[i].equals("-fdr") ) { i++; if(i < args.length) falseDiscoveryRate = Double.parseDouble(args[i]); }
			else if( args[i].equals("-d") ) { i++; if(i < args.length) DecoyHeader = args[i]; }
			else if( args[i].equals("-o") ) { i++; if(i < args.length) idoutfile = args[i]; }
		}
		
		if(requirement < 1){
			System.out.println("-i inputfile");
			return;
		}
		
		int dot = result.lastIndexOf('.');
		String raw_name = dot > result.lastIndexOf(File.separatorChar) ? result.substring(0, dot) : result;
		if(idoutfile.equals(""))
			idoutfile = raw_name+".id.txt";
		
		output = new PrintWriter(new BufferedWriter(new FileWriter(idoutfile)));

		targetdecoy(result);

		getSummary(result);

		output.close();
	}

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
	 * Counts letters between the two flanking separators, ignoring modification marks;
	 * "K.M*PEPK.A" gives 5.
	 */
	private static int getPeptideLength(String peptide) {
		
		int aa = 0;
		int len = peptide.length();

		for(int i=2; i<len-2; i++)
			if(Character.isLetter(peptide.charAt(i)))
				aa++;
		return aa;
	}

	private static void getSummary(String results) throws IOException {

		String buf;
		BufferedReader in = new BufferedReader(new FileReader(results));
		
		// The first line is taken as a header: copied to the output here and skipped in
		// targetdecoy.
		buf = in.readLine();	//line 1
		output.println(buf);
		
		while((buf=in.readLine()) != null){
			StringTokenizer tok = new StringTokenizer(buf, "	");
			// Only rows with exactly 9 tab-separated tokens are used: column 3 is xcorr, 7 the
			// peptide with flanks, 8 the protein.
			if(tok.countTokens() != 9)
				continue;
			
			tok.nextToken();
			tok.nextToken();
			String xcorr = tok.nextToken();
			tok.nextToken();
			tok.nextToken();
			tok.nextToken();
			String peptide = tok.nextToken();
			String protein = tok.nextToken();
			tok.nextToken();

			// Same length and missed-cleavage filters as targetdecoy, so the cutoff is applied to
			// the rows it was computed from.
			if(getPeptideLength(peptide) < minPeptLen)
				continue;

			if(getMissCleavages(peptide) > MISSCLEAVAGE)
				continue;

			if(Double.parseDouble(xcorr) <= Score)
				continue;

			// Decoys above the cutoff are counted toward the actual FDR but are not written.
			if(protein.startsWith(DecoyHeader)){
				DEC_ID++;
			} else {
				output.println(buf);
				TAR_ID++;
			}
			
		}
		
		in.close();
		System.out.printf("Actual FDR= %.2f%% | Target= %d | Decoy= %d\n", FDRCal(DEC_ID, TAR_ID), TAR_ID, DEC_ID);
	}

	private static void targetdecoy(String results) throws IOException{

		ArrayList<Double> targetDist = new ArrayList<Double>();
		ArrayList<Double> decoyDist = new ArrayList<Double>();		

		String buf;
		BufferedReader in = new BufferedReader(new FileReader(results));

		buf = in.readLine(); // line 1
		while((buf=in.readLine()) != null){
			StringTokenizer tok = new StringTokenizer(buf, "	");
			if(tok.countTokens() != 9)
				continue;
			
			tok.nextToken();
			tok.nextToken();
			String xcorr = tok.nextToken();
			tok.nextToken();
			tok.nextToken();
			tok.nextToken();
			String peptide = tok.nextToken();
			String protein = tok.nextToken();
			tok.nextToken();

			if(getPeptideLength(peptide) < minPeptLen)
				continue;

			if(getMissCleavages(peptide) > MISSCLEAVAGE)
				continue;

			if(protein.startsWith(DecoyHeader)){
				decoyDist.add(Double.parseDouble(xcorr));
			} else {
				targetDist.add(Double.parseDouble(xcorr));
			}

		}
		in.close();
		
		// With no usable rows, Score keeps its current value.
		if(targetDist.size() == 0 && decoyDist.size() == 0)
			return;

		Score = thresholding(targetDist, decoyDist);

		System.out.println("_Analysis Report_");
	}
	
	private static Double thresholding(ArrayList<Double> target, ArrayList<Double> decoy) {

		Collections.sort(target, Collections.reverseOrder());
		Collections.sort(decoy, Collections.reverseOrder());

		
		int tarSize = target.size();
		int decSize = decoy.size();
		
		// With no decoys, or an FDR of 1 or more, every row is accepted with threshold 0.0 before
		// the target count is checked.
		if((decSize == 0) || (falseDiscoveryRate >= 1)){
			System.out.printf("Threshold=0.0000 | FDR= 0.00%% | Target= %d | Decoy= 0\r\n\r\n", tarSize);
			return 0.0;
		}
		
		if(tarSize == 0){
			System.out.printf("Not identified\r\n\r\n");
			return Double.POSITIVE_INFINITY;
		}

		int t_i = 0;
		int d_i = 0;

		int targetHit = 0;
		int decoyHit = 0;
		Double threshold = Double.POSITIVE_INFINITY;
		
		if(FDRCal(decSize, tarSize)/100 <= falseDiscoveryRate){
			threshold = 0.0;
			targetHit = tarSize;
			decoyHit = decSize;
		} else {
			// At each decoy, t_i counts targets scoring strictly above it and d_i counts the
			// decoys ranked before it. The accepted point with the most targets sets the threshold
			// to that decoy's score. For example, targets 9,8,7,6 and decoys 6.5,5 at 0.01 give
			// threshold 6.5 with 3 targets.
			for(d_i = 0; d_i < decSize; d_i++){
				while(t_i<tarSize && target.get(t_i) > decoy.get(d_i))
					t_i++;

				if(FDRCal(d_i,t_i)/100 <= falseDiscoveryRate)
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
			System.out.printf("Threshold=%.4f | FDR= %.2f%% | Target= %d | Decoy= %d\r\n\r\n", threshold, FDRCal(decoyHit, targetHit), targetHit, decoyHit);
		return threshold;
	}

}
