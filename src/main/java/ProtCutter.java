/**
 * The cleavage rule of the digestion enzyme: the residues before which it cuts (N-terminal
 * side) and the residues after which it cuts (C-terminal side). Trypsin, for example, is
 * new ProtCutter("Trypsin", "", "KR", true).
 */
public class ProtCutter {

	private String nTermSites;	// cleaves before these residues
	private String cTermSites;	// cleaves after these residues
	private boolean specified;

	/**
	 * The name only labels the enzyme; the rule is given by the two residue lists.
	 */
	public ProtCutter(String name, String nTermSites, String cTermSites, boolean specified){
		this.nTermSites = nTermSites;
		this.cTermSites = cTermSites;
		this.specified = specified;
	}

	public boolean isSpecified(){
		return specified;
	}

	/**
	 * True when the bond between prev and next is a cleavage site.
	 */
	public boolean isCleavage(char prev, char next){
		// Either side suffices, so with Trypsin's empty N-terminal list only prev decides: A then
		// K is no site, but K then A is.
		return cTermSites.indexOf(prev) >= 0 || nTermSites.indexOf(next) >= 0;
	}

}
