/*
 * Checked exception with a message and an optional integer code; the message-only constructor
 * leaves the code at 0.
 */
package cn.com.drabevia.adps;

public class AdpsException extends Exception{
	private static final long serialVersionUID = -818949393368262605L;
	private int code;
	
	public AdpsException(int code, String message) {
		super(message);
		this.code = code;
	}
	
	public AdpsException(String message) {
		super(message);
	}

	public int getCode() {
		return code;
	}

}
