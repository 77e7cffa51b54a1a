/*
 * Maps air-conditioner key codes both ways between an int id and the same value as two hex digits;
 * ById matches the number, ByName the text, and each returns null on no match.
 */
package com.cyvono.cloudgateway;

// 空调按键 ID(JP)
public enum IrAcKeyMappingJPEnum {
	POWER(0xA0, "A0"), 
	WIND_DIR_AUTO(0x02, "02"),
	WIND_DIR_MANUAL(0x03, "03"),
	OUTPUT_AIR(0x05, "05"),
	TMP_UP(0x06, "06"), 
	TMP_DOWN(0x07, "07"),
	MODE(0x08, "08"),
	TIMER(0x10, "10")
	;

	private int id;
	private String key;

	private IrAcKeyMappingJPEnum(int id, String key) {
		this.id = id;
		this.key = key;
	}

	public int Getid () { return (id); };

	@Override
	public String toString() {
		return (key);
	}

	/**
	 * Compares against the hex key, not the constant name, ignoring case, so "a0" yields POWER.
	 */
	public static IrAcKeyMappingJPEnum ByName(String name) {
		IrAcKeyMappingJPEnum val = null;
		for (IrAcKeyMappingJPEnum e : values()) {
			if (e.key.equalsIgnoreCase(name)) {
				val = e;
				break;
			}
		}
		return val;
	}
	
	public static IrAcKeyMappingJPEnum ById(int id) {
		IrAcKeyMappingJPEnum val = null;
		for (IrAcKeyMappingJPEnum e : values()) {
			if (e.id == id) {
				val = e;
				break;
			}
		}
		return val;
	}
}
