package common;

/**
 * Thrown when the format of the input is not recognized.
 * Usually this indicates that one's guess of what kind of data
 * one has stumbled upon was incorrect.
 */
public class UnrecognizedFormatException extends Exception{
	
}
