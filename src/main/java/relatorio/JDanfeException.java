/*
 * Checked exception for report configuration and argument errors, whose message begins with a
 * timestamp.
 */
package relatorio;

import java.text.SimpleDateFormat;
import java.util.Date;

class JDanfeException extends Exception {

	private static final long serialVersionUID = -4038545160789460516L;
	
	private static SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	
	public JDanfeException() {
		super();
	}
	
	public JDanfeException(String msg) {
		super(msg);		
	}	
		
	/**
	 * The timestamp shows when the message is read, not when the exception was created.
	 */
	public String getMessage() {
		return "[" + df.format(new Date()) + "] JDanfe Exception:"+ super.getMessage();
	}
}
