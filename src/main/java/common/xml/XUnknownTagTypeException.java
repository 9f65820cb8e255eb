package common.xml;

/** Thrown if a tag refers to a type that does not exist. */
public class XUnknownTagTypeException extends XException {
	private final String tagType;

	public XUnknownTagTypeException(String tagType) {
		super("No such type '" + tagType + "'");
		this.tagType = tagType;
	}

	/**
	 * Returns the name exactly as passed in, which the message also quotes.
	 */
	public String getType() {
		return tagType;
	}
}
