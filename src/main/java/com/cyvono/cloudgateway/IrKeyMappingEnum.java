/*
 * Maps remote keys between a decimal id and its two-digit hex text, which toString returns; ByName
 * looks the text up ignoring case, ById the number, and each returns null when nothing matches.
 */
package com.cyvono.cloudgateway;

public enum IrKeyMappingEnum {
	POWER(0, "00"), 
	MUTE(1, "01"), 
	MUTILAN(2, "02"), 
	ONE(3, "03"),
	TWO(4, "04"),
	THREE(5, "05"),
	FOUR(6, "06"),
	FIVE(7, "07"),
	SIX(8, "08"),
	SEVEN(9, "09"),
	/**
	 * Ids here are decimal and the key is their hex form: EIGHT is 10, written "0A".
	 */
	EIGHT(10, "0A"),
	NINE(11, "0B"),
	ZERO(12, "0C"),
	CATV(13, "0D"),
	DV(14, "0E"),
	SHOW(15, "0F"),
	CATELOG(16, "10"),
	INPUT(17, "11"),
	INPUT_SIGNAL(18, "12"),
	CH_UP(19, "13"),
	CH_DOWN(20, "14"),
	VOL_HIGH(21, "15"),
	VOL_LOW(22,"16"),
	VGA(23, "17"),
	EXIT(25, "19"),
	OK(26, "1A"),
	STOP(27, "1B"),
	PLAY(28, "1C"),
	PIP(29, "1D"),
	SLEEP(30, "1E"),
	REC(31, "1F"),
	AV(32, "20"),
	REW(33, "21"),
	F_F(34, "22"),
	RET(37, "25"),
	DVB_T(45, "2D")
	;

	private int id;
	private String key;

	private IrKeyMappingEnum(int id, String key) {
		this.id = id;
		this.key = key;
	}

	public int Getid () { return (id); };

	@Override
	public String toString() {
		return (key);
	}

	public static IrKeyMappingEnum ByName(String name) {
		IrKeyMappingEnum val = null;
		for (IrKeyMappingEnum e : values()) {
			if (e.key.equalsIgnoreCase(name)) {
				val = e;
				break;
			}
		}
		return val;
	}
	
	/**
	 * The ids skip some numbers, such as 24 and 35, so ById(24) returns null.
	 */
	public static IrKeyMappingEnum ById(int id) {
		IrKeyMappingEnum val = null;
		for (IrKeyMappingEnum e : values()) {
			if (e.id == id) {
				val = e;
				break;
			}
		}
		return val;
	}
}
