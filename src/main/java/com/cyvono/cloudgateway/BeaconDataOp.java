/*
 * Decodes a beacon payload of data type 1 into switch status, overload, voltage, current, energy
 * and pairing mode. The constructor copies the bytes, and dataAssign must run before the getters,
 * which return zeros until then. dataAssign finds the first manufacturer-specific marker, reads up
 * to five little-endian 32-bit words after it through byteArrayToInt, scales them and stores them
 * through setIcontrolBTValue.
 */
package com.cyvono.cloudgateway;

public class BeaconDataOp 
{
	/**
	 * Two bytes of ID and two bytes of type lie between the 0xFF marker and the measurement words.
	 */
	private final int idLens = 2;
	private final int bleTypeLens = 2;
	/**
	 * Same value as BleBeaconDataTypeDefine.ICONTROL_BT. dataAssign decodes only this type and
	 * leaves the fields untouched for any other.
	 */
	private final int ICONTROL_BT = 0x01;
	private final int GAP_ADTYPE_MANUFACTURER_SPECIFIC = 0xFF;
	
	private int beaconDataType;
	private byte[] byteData;
	
	//EMS_iControl parameters
	private int switchStatus, overload;
	private int voltage; 
	private double current, kWh;
	private int pairingMode;
	
	private int companyId;
	private int deviceType; 
	
	public BeaconDataOp(int beaconDataType, byte[] byteData)
	{
		//EMS icontrol data
		this.beaconDataType = beaconDataType; 
		
		// The copy means later changes to the caller's array don't alter what dataAssign decodes.
		this.byteData = new byte[byteData.length];
		System.arraycopy(byteData, 0, this.byteData, 0, byteData.length);
	}	
	
	public void dataAssign()
	{
		int getData = 0;
		switch(beaconDataType)
		{
			case ICONTROL_BT://icontrol ble
				for(int i = 0; i < byteData.length; i++)
				{
					// getData limits decoding to the first 0xFF found at index 1 or later; index 0
					// is excluded because the length byte at i-1 is read.
					if(byteData[i] == (byte) GAP_ADTYPE_MANUFACTURER_SPECIFIC && getData == 0 && i > 0)//manufacturer specific data marker 0xFF
					{
						getData = 1;
						// The byte before the marker is the structure length. For example, 27
						// gives dataLen 21 and dataOffset i+5; a length byte above 127 reads as
						// negative.
						int dataLen = byteData[i-1] - 5 - 1;
						int dataOffset = i + 1 + idLens + bleTypeLens; // after the 0xFF type byte, the id and the type
						// Leaves the scan without decoding if the length is negative, the data
						// would run past the array, or the pairing byte at i+25 is missing. The
						// fields then keep their earlier values.
						if(dataLen < 0 || dataOffset + dataLen > byteData.length || i + 25 >= byteData.length)
							break;
						byte tmpDataArr[] = new byte[dataLen];
						System.arraycopy(byteData, dataOffset, 
								tmpDataArr, 0, tmpDataArr.length);						
						
						// Only whole 4-byte words are read; with 21 bytes, five words are decoded
						// and the last byte is ignored.
						for(int j = 0; j + 4 <= tmpDataArr.length; j += 4)
						{
							byte[] tmpArray = new byte[4];
							System.arraycopy(tmpDataArr, j, tmpArray, 0, 4);
							
							switch(j)
							{
								case 0:
									switchStatus = byteArrayToInt(tmpArray);
									break;
									
								case 4:
									overload = byteArrayToInt(tmpArray);
									break;
									
								case 8: // acV
									// Integer division truncates; for example, raw 230500 gives
									// 230.
									voltage = byteArrayToInt(tmpArray)/1000;
									break;
									
								case 12: //A
									// For example, raw 1500 gives 1.5.
									current = (double)byteArrayToInt(tmpArray)/1000.0;
									break;
									
								case 16: //kWh
									// For example, raw 2500000 gives 2.5.
									kWh = byteArrayToInt(tmpArray)/1000000.0;
									break;
									
								default:									
									break;
							}
						}
						// This is a signed byte, so values from 0x80 up come back negative.
						pairingMode = byteData[i + 25];
					}
				}
				// Also runs when the guard broke out early, storing whatever the fields already
				// held.
				setIcontrolBTValue(switchStatus, overload, voltage, current, kWh, pairingMode);
				break;			
				
			default:
				break;
		}
	}
	
	public void setIcontrolBTValue(int switchStatus, int overload, int v, double a, double kWh, int pairingMode)
	{
		this.switchStatus = switchStatus;
		this.overload = overload;
		voltage = v; 
		current = a;
		this.kWh = kWh;
		this.pairingMode = pairingMode;
	}
	
	public int getSwitchStatus()
	{
		return switchStatus;
	}
	
	public int getOverload()
	{
		return overload;
	}
	
	public int getV()
	{
		return voltage;
	}
	
	public double getA()
	{
		return current;
	}
	
	public double getkWh()
	{
		return kWh;
	}
	
	public int getPairingMode()
	{
		return pairingMode;
	}
	
	//byte[] to int, little endian
	private int byteArrayToInt(byte[] b)
	{
		// Low byte first; for example, bytes 10 27 00 00 (hex) give 10000. A set top bit in the
		// last byte gives a negative int.
		return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
	}
	
	//int to byte[]
	private byte[] intToByteArray(int value) 
	{	
		byte[] b = new byte[4]; 
		// Fixed false, so only the little-endian branch runs, which is the inverse of
		// byteArrayToInt; for example, 10000 gives bytes 10 27 00 00 (hex).
		boolean bigEndian = false;
		
		if(bigEndian)
		{
			for(int i = 0; i < 4; i++)
			{  
				int offset = (b.length - 1 - i) * 8;  
				b[i] = (byte) ((value >> offset) & 0xFF);    
			}  
		}
		else
		{
			for(int i = 0; i < 4; i++)
			{   
				int offset = i * 8;  
				b[i] = (byte) ((value >> offset) & 0xFF);    
			}  
		}
		return b;  
	}  
}
