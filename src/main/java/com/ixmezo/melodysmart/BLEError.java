/*
 * Turns an integer connection status code into a BLEError that pairs one of five Type categories
 * and its fixed message with the raw code. Instances come only from the NO_ERROR() and get()
 * factories, so every error carries both a category and the original number.
 */
package com.ixmezo.melodysmart;

public class BLEError {

	private Type mType;
	private int mCode;
	
	public static final int GATT_CONNECTION_TIMEOUT = 8;
	public static final int CONNECTION_REJECTED_DUE_TO_SECURITY_REASONS = 14;
	public static final int GATT_UNSUPPORTED_FEATURE_OR_PARAMETER_VALUE = 17;
	public static final int GATT_REMOTE_USER_TERMINATED_CONNECTION = 19;
	public static final int GATT_CONNECTION_TERMINATED_BY_LOCAL_HOST = 22;
	
	public enum Type {
	    NO_ERROR ("no error"),
	    AUTHENTICATION_ERROR ("authentication error: check bonding information on your phone and on Melody Smart. Try to remove bond information on both sides and reconnect."),
	    TIMEOUT_ERROR ("timeout error: connection died. Check your Melody Smart device is in range and charged"),
	    REMOTE_DISCONNECTION ("remote device terminated connection."),
	    UNKNOWN_ERROR ("unknown error");
	    
	    private String mMessage;
	    
	    Type(String msg) {
	    	mMessage = msg;
	    }
	    
	    public String getMessage() {
	    	return mMessage;
	    }
	}
	
	/**
	 * The constructor is private, so callers must go through get() or NO_ERROR().
	 */
	private BLEError(Type type, int code) {
		mType = type;
		mCode = code;
	}
	
	public Type getType() {
		return mType;
	}
	
	public int getCode() {
		return mCode;
	}
	
	/**
	 * The message comes from the Type alone and never includes the code, so callers append
	 * getCode() themselves when they need it.
	 */
	public String getMessage() {
		return mType.getMessage();
	}
	
	public static BLEError NO_ERROR() {
		return new BLEError(Type.NO_ERROR, 0);
	}
	
	/**
	 * For example, 8 gives TIMEOUT_ERROR with code 8; 14, 15 and 22 all give AUTHENTICATION_ERROR;
	 * 19 gives REMOTE_DISCONNECTION; 0 gives NO_ERROR. Any other value, such as 5, gives
	 * UNKNOWN_ERROR but keeps 5 as its code.
	 */
	public static BLEError get(int status) {
		switch (status) {
		case 0:
			return new BLEError(Type.NO_ERROR, 0);
		case GATT_CONNECTION_TIMEOUT:
			return new BLEError(Type.TIMEOUT_ERROR, status);
		case CONNECTION_REJECTED_DUE_TO_SECURITY_REASONS:
		case 15:
		case GATT_CONNECTION_TERMINATED_BY_LOCAL_HOST:
			return new BLEError(Type.AUTHENTICATION_ERROR, status);
		case GATT_REMOTE_USER_TERMINATED_CONNECTION:
			return new BLEError(Type.REMOTE_DISCONNECTION, status);
		default:
			return new BLEError(Type.UNKNOWN_ERROR, status);
		}		
	}
}
