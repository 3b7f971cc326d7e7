package unnamed;

public class FieldValidator extends ValidatedField {
    protected void validate(String value) throws InvalidFieldException, ValidationException, OutOfRangeException {
        if (Codes.normalize(value).length() != 3) {
            throw new InvalidFieldException(fieldName);
        }
        byte b = (byte) Integer.parseInt(value.substring(1, 2));
        if (b > 0) {
            throw new OutOfRangeException();
        }
    }
}
