/*
 * Splits a string on a literal, possibly multi-character delimiter up front, then hands the pieces
 * back in order through next and hasMore.
 */
import java.util.Vector;

public class StringSplitter {

	private Vector parts;
	private int index =0;

	public StringSplitter(String string,String delim){
		parts = split(string,delim);
	}

	public int count(){
		return parts.size();
	}

	/**
	 * Call hasMore first; reading past the end makes elementAt throw.
	 */
	public String next(){
		return parts.elementAt(index++).toString();
	}

	public boolean hasMore(){
		if(index>=count())
			return false;
		else
			return true;
	}

	private static Vector split(String strIn, String deli) {

		Vector v = new Vector();

		int len = deli.length();
		int strLen = strIn.length();
		int startAt = 0;
		int endAt = 0;
		// An empty delimiter yields no pieces; neighbouring or trailing delimiters yield empty
		// pieces, e.g. "a,,b," on "," gives a, "", b, "".
		if (deli.length() != 0) {
			while (endAt + len <= strLen) {
				if (strIn.substring(endAt, endAt + len).equals(deli)) {
					v.addElement(strIn.substring(startAt, endAt));
					endAt += len;
					startAt = endAt;
				} else {
					endAt++;
				}
			}
			v.addElement(strIn.substring(startAt));
		}
		return v;
	}


}
