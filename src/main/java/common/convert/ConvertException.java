package common.convert;

/** The data cannot be converted (bad headers, empty input). */
public class ConvertException extends Exception {
	public ConvertException(String message) {
		super(message);
	}
}
