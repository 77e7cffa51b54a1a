package com.cyvono.cloudgateway;

/**
 * Maps air-conditioner infrared keys to a number and a two-character code, where each code is the
 * id written in hexadecimal; for example, TIMER 16 is "10" and COOL 34 is "22".
 */
public enum IrAcKeyMappingEnum {
	POWER(1,"01"),		// 電源
	WIND_DIR(2,"02"),	// 風向
	OUTPUT_AIR(5,"05"),	// 送風
	TMP_UP(6,"06"),		// 溫度up
	TMP_DOWN(7,"07"),	// 溫度down
	MODE(8,"08"),		// mode
	TIMER(16,"10"),		// 定時
	COOL(34,"22"),		// 冷房
	SOFT(35,"23"),		// 除濕
	NEGATIVE(36,"24"),	// 負離子
	RET(96,"60");		// 返回
	
	private int id;
	private String key;
	
	IrAcKeyMappingEnum(int id,String key)
	{
		this.id = id;
		this.key =key;
	}
	
	public int Getid()
	{
		return id;
	}
	@Override
	public String toString() {
		return key;
	}
	
	/**
	 * Matches the hex code ignoring case, not the constant's name, and returns null when nothing
	 * matches or the value is null.
	 */
	public static IrAcKeyMappingEnum ByName(String value)
	{
		for(IrAcKeyMappingEnum type:values())
		{
			if(type.key.equalsIgnoreCase(value))
			{
				return type;
			}
		}
		return null;
	}
	
	/**
	 * Returns null for an id that is not listed, such as 3.
	 */
	public static IrAcKeyMappingEnum ById(int num)
	{
		for(IrAcKeyMappingEnum type:values())
		{
			if(type.id==num)
			{
				return type;
			}
		}
		return null;
	}

}
