/*
 * Holds the integer identifiers for the two AMF object encoding versions.
 */
package com.braderix.mira;

public abstract class ObjectEncoding {
	/**
	 * AMF0 对象编码。所有从流里读出对象或向流发送对象将先以AMF协议进行编码。
	 */
	public static final int AMF0 = 0;

	/**
	 * AMF3 对象编码。所有从流里读出对象或向流发送对象将先以AMF协议进行编码。
	 */
	public static final int AMF3 = 3;
}
