/**
 * Stores a value and a neighbour for each side; toString reports each side as off board (value
 * Integer.MAX_VALUE), full or empty.
 */
class Junction{

	public int leftValue,rightValue;
	public Bubble leftNeighbour,rightNeighbour;

	public String toString(){

		return "left was "+(leftValue!=Integer.MAX_VALUE?((leftNeighbour!=null)?"full ":"empty "):"off board ")+
				"\nright was "+(rightValue!=Integer.MAX_VALUE?((rightNeighbour!=null)?"full":"empty"):"off board ");

	}
}
