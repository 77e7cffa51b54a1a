/*
 * Holds another set of remote key codes, each id written in hex with its key string repeating
 * those digits; ById and ByName scan values() for the first match and return null otherwise.
 */
package com.cyvono.cloudgateway;

public enum IrKeyMappingJPEnum {
	/**
	 * POWER sits at 0xA0, out of order with the rest, so both ById(0xA0) and ByName("a0") resolve
	 * to it.
	 */
	POWER(0xA0, "A0"), 
	ONE(0x01, "01"), 
	TWO(0x02, "02"), 
	THREE(0x03, "03"),
	FOUR(0x04, "04"),
	FIVE(0x05, "05"),	
	SIX(0x06, "06"),
	SEVEN(0x07, "07"),
	EIGHT(0x08, "08"),
	NINE(0x09, "09"),
	ZERO(0x0A, "0A"),
	MUTE(0x0E, "0E"),
	CH_UP(0x0F, "0F"),
	CH_DOWN(0X10, "10"),
	VOL_HIGH(0X11, "11"),
	VOL_LOW(0X12, "12"),
	UP(0X13, "13"),
	DOWN(0X14, "14"),
	LEFT(0X15, "15"),
	RIGHT(0X16, "16"),
	OK(0X17, "17"),
	MENU(0X18, "18"),
	BACK(0X19, "19"),
	RED(0X1C, "1C"),
	GREEN(0X1D, "1D"),
	YELLOW(0X1E, "1E"),
	BLUE(0X1F, "1F"),
	PLAY(0X20, "20"),
	PAUSE(0X21, "21"),
	STOP(0X22, "22"),
	REC(0X23, "23"),
	REW(0X24, "24"),
	F_F(0X25, "25"),
	NEXT(0X26, "26"),
	LAST(0X27, "27"),
	SLEEP(0X28, "28"),
	SAP(0X5D, "5D"),
	ELEVENT(0X5E, "5E"),
	TWELVE(0X5F, "5F"),
	DISP(0X60, "60"),
	TV_VCR(0X61, "61")
	;

	private int id;
	private String key;

	private IrKeyMappingJPEnum(int id, String key) {
		this.id = id;
		this.key = key;
	}

	public int Getid () { return (id); };

	@Override
	public String toString() {
		return (key);
	}

	/**
	 * A null name never matches, because equalsIgnoreCase returns false for null, so the result is
	 * null.
	 */
	public static IrKeyMappingJPEnum ByName(String name) {
		IrKeyMappingJPEnum val = null;
		for (IrKeyMappingJPEnum e : values()) {
			if (e.key.equalsIgnoreCase(name)) {
				val = e;
				break;
			}
		}
		return val;
	}
	
	public static IrKeyMappingJPEnum ById(int id) {
		IrKeyMappingJPEnum val = null;
		for (IrKeyMappingJPEnum e : values()) {
			if (e.id == id) {
				val = e;
				break;
			}
		}
		return val;
	}
}
