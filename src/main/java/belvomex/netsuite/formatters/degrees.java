package belvomex.netsuite.formatters;

/**
 * SQL DEGREES(number): radians converted to degrees.
 */
public class degrees extends SqlFunction.Unary {
	public degrees() {
		super(Math::toDegrees);
	}
}
