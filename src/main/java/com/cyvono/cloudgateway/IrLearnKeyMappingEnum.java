/*
 * Lists two groups of nine learnable key slots, each id paired with its hex text; toString gives
 * that text, and ById or ByName return null for anything not listed.
 */
package com.cyvono.cloudgateway;

// 学习按键
public enum IrLearnKeyMappingEnum {
	POWER(0x19, "19"), 
	UP(0x1A, "1A"), 
	CH_UP(0x1B, "1B"), 
	LEFT(0x1C, "1C"),
	OK(0x1D, "1D"),
	/**
	 * The first group jumps from 0x1D to 0x26 here, so ids 0x1E to 0x25 have no constant.
	 */
	RIGHT(0x26, "26"),	
	DOWN(0x27, "27"),
	CH_DOWN(0x28, "28"),
	STOP(0X29, "29"),
	/**
	 * The _2 constants repeat the first group's names with ids running on from 0x29, from 0x2A to
	 * 0x32.
	 */
	POWER_2(0x2A, "2A"), 
	UP_2(0x2B, "2B"), 
	CH_UP_2(0x2C, "2C"), 
	LEFT_2(0x2D, "2D"),
	OK_2(0x2E, "2E"),
	RIGHT_2(0x2F, "2F"),	
	DOWN_2(0x30, "30"),
	CH_DOWN_2(0x31, "31"),
	STOP_2(0X32, "32")
	;

	private int id;
	private String key;

	private IrLearnKeyMappingEnum(int id, String key) {
		this.id = id;
		this.key = key;
	}

	public int Getid () { return (id); };

	@Override
	public String toString() {
		return (key);
	}

	public static IrLearnKeyMappingEnum ByName(String name) {
		IrLearnKeyMappingEnum val = null;
		for (IrLearnKeyMappingEnum e : values()) {
			if (e.key.equalsIgnoreCase(name)) {
				val = e;
				break;
			}
		}
		return val;
	}
	
	public static IrLearnKeyMappingEnum ById(int id) {
		IrLearnKeyMappingEnum val = null;
		for (IrLearnKeyMappingEnum e : values()) {
			if (e.id == id) {
				val = e;
				break;
			}
		}
		return val;
	}
}
