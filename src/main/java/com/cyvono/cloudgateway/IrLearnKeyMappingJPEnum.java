/*
 * Lists two groups of nine learnable key slots, 0xB0 to 0xB8 and 0xBA to 0xC2, each with its hex
 * text as key; ById and ByName scan values() and return null on a miss.
 */
package com.cyvono.cloudgateway;

// 学习按键(JP)
public enum IrLearnKeyMappingJPEnum {
	POWER(0xB0, "B0"), 
	UP(0xB1, "B1"), 
	CH_UP(0xB2, "B2"), 
	LEFT(0xB3, "B3"),
	OK(0xB4, "B4"),
	RIGHT(0xB5, "B5"),	
	DOWN(0xB6, "B6"),
	CH_DOWN(0xB7, "B7"),
	STOP(0XB8, "B8"),
	/**
	 * 0xB9 is skipped, so the second group starts at 0xBA and ById(0xB9) returns null.
	 */
	POWER_2(0xBA, "BA"), 
	UP_2(0xBB, "BB"), 
	CH_UP_2(0xBC, "BC"), 
	LEFT_2(0xBD, "BD"),
	OK_2(0xBE, "BE"),
	RIGHT_2(0xBF, "BF"),	
	DOWN_2(0xC0, "C0"),
	CH_DOWN_2(0xC1, "C1"),
	STOP_2(0XC2, "C2")
	;

	private int id;
	private String key;

	private IrLearnKeyMappingJPEnum(int id, String key) {
		this.id = id;
		this.key = key;
	}

	public int Getid () { return (id); };

	@Override
	public String toString() {
		return (key);
	}

	public static IrLearnKeyMappingJPEnum ByName(String name) {
		IrLearnKeyMappingJPEnum val = null;
		for (IrLearnKeyMappingJPEnum e : values()) {
			if (e.key.equalsIgnoreCase(name)) {
				val = e;
				break;
			}
		}
		return val;
	}
	
	public static IrLearnKeyMappingJPEnum ById(int id) {
		IrLearnKeyMappingJPEnum val = null;
		for (IrLearnKeyMappingJPEnum e : values()) {
			if (e.id == id) {
				val = e;
				break;
			}
		}
		return val;
	}
}
