/*
 * Contract for turning arbitrary bytes into a printable string and back.
 */
package common.printablecoding;

public interface PrintableCoder {

	String printableEncode(byte[] bytes);
	
	byte[] printableDecode(String s);
}
