/*
 * Checked exception type carrying an optional message about input that failed validation.
 */
package inet.sms.exception;

public class IncorrectInputException extends Exception{
	
	public IncorrectInputException(String msg) {
		super(msg);
	}

	public IncorrectInputException() {
		super();
	}
}
