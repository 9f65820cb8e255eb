package wellavik.pub.expression;

/** A field an expression may use: its name and type. */
public class FieldDefinition {
	private final String name;
	private final FieldType type;

	public FieldDefinition(String name, FieldType type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public FieldType getType() {
		return type;
	}
}
