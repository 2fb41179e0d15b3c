/*
 * Decodes a byte stream from a meter into readings, one 13-byte packet at a time. A step counter
 * survives between parseForG3 calls, so a packet may be split across buffers. Bytes are held in
 * the temp fields and states until the checksum byte arrives, and only then are mode, range,
 * flags, measuredValue and valueString published. getMaxValue supplies the overload value for the
 * published mode and range, and the static helpers map mode and range codes to labels and decimal
 * digit counts.
 */
package finest.finestdevice;

public class Protocol
{
public boolean bCheckedConnect = false;
/**
 * Set true on every parseForG3 call, while bCheckedConnect is cleared on every call.
 */
public boolean bCheckedConnectStart = false;

/**
 * Running sum of the signed bytes from the first step-0 byte onward; the checksum byte is added
 * and then subtracted before the compare.
 */
int checkSum;
/**
 * Parser position: 0 waits for a marker, and 1 to 8 name the next expected byte.
 */
private int step = 0;
/**
 * The five status bytes of the current packet, each masked to 0..255, whose bits select units,
 * sign, hold, overload and decimal position.
 */
private int states[];
private final int STATE_MAX_QTY = 5;

private int modeTemp;
private int rangeTemp;
private int stateIdx;
private int value;

public int mode;
public int range;
public boolean bAutorange;
public boolean bInrush;
public boolean bMinMax;
public boolean bHold;
public boolean bMinus;
public boolean bOL;
public String modeString;
public String rangeString;
public String autoRangeString;
public float measuredValue;
public long nMeasuredValues;
public StringBuffer valueString;
public String inrushMinMaxString;

private boolean bInrushTemp;
/**
 * Status bytes 2 to 4 of the last accepted packet without the inrush flag; inrush packets take
 * their unit and decimal position from these.
 */
private int prevState2;
private int prevState3;
private int prevState4;

// protocol modes
static final byte K_MODE_AC_VOLTS = 0x00;
static final byte K_MODE_DC_VOLTS = 0x01;
static final byte K_MODE_AC_AMPS  = 0x0D;
static final byte K_MODE_DC_AMPS  = 0x0E;


// strings for display
static final String MODE_AC_VOLTS = "AC Volts";
static final String MODE_DC_VOLTS = "DC Volts";
static final String MODE_AC_AMPS = "AC Amps";
static final String MODE_DC_AMPS = "DC Amps";
static final String MODE_HOLD = "Hold";

static final String RANGE_AUTORANGE = "AutoRange";

static final String RANGE_AC_APMS_1000 = "0.0 ~ 1000.0 Apms";
static final String RANGE_AC_APMS_400 = "0.0 ~ 400.0 Apms";
static final String RANGE_AC_APMS_40 = "0.0 ~ 40.00 Apms";
static final String RANGE_AC_APMS_4 = "0.0 ~ 4.000 Apms";

static final String RANGE_AC_mAPMS_400 = "0.0 ~ 400.0 mApms";
static final String RANGE_AC_mAPMS_40 = "0.0 ~ 40.0 mApms";

static final String RANGE_AC_uAPMS_4000 = "0.0 ~ 4000 uApms";
static final String RANGE_AC_uAPMS_400 = "0.0 ~ 400.0 uApms";

static final String RANGE_DC_APMS_1000 = "-1000 ~ 1000 Apms";
static final String RANGE_DC_APMS_400 = "-400.0 ~ 400.0 Apms";
static final String RANGE_DC_APMS_40 = "-40.00 ~ 40.00 Apms";
static final String RANGE_DC_APMS_4 = "-4.000 ~ 4.000 Apms";

static final String RANGE_DC_mAPMS_400 = "-400.0 ~ 400.0 mApms";
static final String RANGE_DC_mAPMS_40 = "-40.0 ~ 40.0 mApms";

static final String RANGE_DC_uAPMS_4000 = "-4000 ~ 4000 uApms";
static final String RANGE_DC_uAPMS_400 = "-400.0 ~ 400.0 uApms";

static final String RANGE_AC_MVOLT_400 = "0.0 ~ 400.0 mVolts";
static final String RANGE_AC_VOLT_1000 = "0 ~ 1000 Volts";
static final String RANGE_AC_VOLT_400 = "0.0 ~ 400.0 Volts";
static final String RANGE_AC_VOLT_40 = "0.0 ~ 40.00 Volts";
static final String RANGE_AC_VOLT_4 = "0.0 ~ 4.000 Volts";

static final String RANGE_DC_MVOLT_400 = "-400.0 ~ 400.0 mVolts";
static final String RANGE_DC_VOLT_1000 = "-1000 ~ 1000 Volts";
static final String RANGE_DC_VOLT_400 = "-400.0 ~ 400.0 Volts";
static final String RANGE_DC_VOLT_40 = "-40.00 ~ 40.00 Volts";
static final String RANGE_DC_VOLT_4 = "-4.000 ~ 4.000 Volts";

static final byte K_RANGE_AUTORANGE = 0x10;
	
static final byte K_RANGE_MVOLT_400 = 0x00;
static final byte K_RANGE_VOLT_1000 = 0x04;
static final byte K_RANGE_VOLT_400  = 0x03;
static final byte K_RANGE_VOLT_40   = 0x02;
static final byte K_RANGE_VOLT_4    = 0x01;

static final byte K_RANGE_APMS_1000 = 0x07;
static final byte K_RANGE_APMS_400  = 0x06;
static final byte K_RANGE_APMS_40   = 0x05;
static final byte K_RANGE_APMS_4    = 0x04;

static final byte K_RANGE_mAPMS_400 = 0x03;
static final byte K_RANGE_mAPMS_40  = 0x02;

static final byte K_RANGE_uAPMS_4000 = 0x01;
static final byte K_RANGE_uAPMS_400  = 0x00;


static final String O_L_STRING = "O.L.";


public Protocol()
{
	states = new int[STATE_MAX_QTY];
	step = 0;
	value = 0;
	measuredValue = 0;
	nMeasuredValues = 0;
	modeString = "Mode";
	rangeString = "Range";
	autoRangeString = "";
	valueString = new StringBuffer("0.000");
	prevState2 = prevState3 = prevState4 = 0;
	bCheckedConnect = false;
}

/**
 * A packet is 13 bytes: marker, mode, range, five status bytes, value low 7 bits, value high part,
 * flag byte, one ignored byte, checksum. Public fields change only when the checksum matches.
 */
public void parseForG3(byte[] buffer, int length)
{
	int val;
	bCheckedConnectStart = true;
	bCheckedConnect = false;
	
	for (int i = 0; i < length; i++) {
		// Java bytes are signed, so 0x85 arrives as -123 and 0x84 as -124.
		val = buffer[i];
		
		// A -124 mid-packet drops the partial packet without starting a new one, because step 0
		// only accepts -123.
		if (((val == -123) || (val == -124)) && (step > 0)) step = 0;	// marker byte restarts the packet
		
		if (step == 0) {
			checkSum = val;
		}
		else {
			checkSum += val;
		}

		switch (step) {
		case 0:
			if (val == -123) step = 1;
			break;

		case 1:
			// Masking turns the signed byte into 0..255.
			modeTemp = val & 0xFF;
			step = 2;
			break;

		case 2:

			rangeTemp = val & 0xFF;
			step = 3;
			// Reset so the next five bytes fill states[0] to states[4].
			stateIdx = 0;
			break;

		case 3:

			states[stateIdx++] = val & 0xFF;
			if (stateIdx >= STATE_MAX_QTY) {
				step = 4;
			}
			break;

		case 4:

			// Only the low 7 bits of the first value byte count, e.g. 0x34 then 0x02 gives 52 +
			// 256 = 308.
			value = (val & 0x7F);
			step = 5;
			break;

		case 5:
			value += val << 7;
			step = 6;
			break;
		case 6:
			bInrushTemp = (val & 0x40) > 0;
			step = 7;
			break;
		case 7:
			// This byte is skipped but is still counted in checkSum.
			step = 8;
			break;
		case 8:
			step = 0;
			// Undoes the addition of the checksum byte, leaving the sum of the first 12 bytes;
			// step is already 0, whether or not the packet passes.
			checkSum -= val;
			// Only the low 7 bits are compared, e.g. a sum of 421 needs a checksum of 37 (421 &
			// 0x7F); a negative sum works the same way in two's complement.
			if ((checkSum & 0x7F) == val) {
				this.mode = modeTemp;
				this.range = rangeTemp;
				this.bInrush = bInrushTemp;
				// checking for mode
				if ((states[0] & 0x02) > 0) {
					if ((states[3] & 0x08) > 0){
						modeString = MODE_AC_VOLTS;
					} else if ((states[3] & 0x02) > 0) {
						modeString = MODE_AC_AMPS;
					}
				} else if ((states[0] & 0x01) > 0) {
					if ((states[3] & 0x08) > 0) {
						modeString = MODE_DC_VOLTS;
					} else if ((states[3] & 0x02) > 0) {
						modeString = MODE_DC_AMPS;
					}
				}

				// checking for autorange
				if ((states[0] & 0x08) > 0) {
					autoRangeString = RANGE_AUTORANGE;
					bAutorange = true;
				}
				else {
					autoRangeString = "";
					bAutorange = false;
				}

				// checking for range
				if ((states[3] & 0x02) > 0) {
					rangeString = "Amps";
				}
				else if ((states[3] & 0x08) > 0){
					if ((states[2] & 0x10) > 0) {
						rangeString = "mVolts";
					}
					else {
						rangeString = "Volts";
					}
				}

				if (bInrush) {
					modeString = "Fast Capture";
					if (((prevState3 & 0x08) > 0) && ((prevState2 &  0x10) > 0)) {
						rangeString = "mVolts";
					} else {
						rangeString = "Volts";
					}
					
					// Tested before any scaling, so a raw reading above 500 sets the overload bit.
					if (value > 500) {
						states[4] |= 0x08;
					}
					
					// Clears the three decimal bits but keeps the overload bit. The saved decimal
					// bit then moves down one place, e.g. a saved 0x04 becomes 0x02, so 308 shows
					// as 3.08 rather than 0.308. With no saved bit, the integer reading is
					// multiplied by 10.
					states[4] &= 0xF8;
					if ((prevState4 & 4) > 0) {
						states[4] |= 2;
					} else if ((prevState4 & 2) > 0) {
						states[4] |= 1;
					} else if ((prevState4 & 1) > 0) {
						states[4] |= 0;
					} else value *= 10;
					// inrushMinMaxString is updated only in inrush.
					if ((states[1] & 1) > 0) {
						inrushMinMaxString = "Max";
					} else if ((states[1] & 2) > 0) {
						inrushMinMaxString = "Min";
					} else inrushMinMaxString = "";
				} else {
					// Saved only outside inrush, so a run of inrush packets keeps the settings of
					// the last normal packet.
					prevState2 = states[2];
					prevState3 = states[3];
					prevState4 = states[4];
				}

				bMinus = false;
				// The sign is applied before value is copied and formatted.
				if ((states[0] & 0x04) > 0) {
					// minus sign
					value *= -1;
					bMinus = true;
				}

				measuredValue = value;
				nMeasuredValues++;

				// checking for hold
				bHold = (states[0] & 0x40) > 0;

				// checking for minmax
				bMinMax = (states[4] & 0x20) > 0;

				// checking for OL
				bOL = false;
				// Either overload bit sets the text to O.L. and measuredValue to the full-scale
				// value, signed by bMinus; the decimal bits are then ignored.
				if (((states[4] & 0x08) > 0) || ((states[4] & 0x10) > 0)) {
					if (bMinus == true) {
						valueString.replace(0, valueString.length(), "-" + O_L_STRING);
						measuredValue = -1.0f*(float)getMaxValue();
					} else {
						valueString.replace(0, valueString.length(), O_L_STRING);
						measuredValue = (float)getMaxValue();
					}
					bOL = true;
				} else {
					// Bits 0x01, 0x02 and 0x04 give 1, 2 or 3 decimals and are tested lowest
					// first, e.g. 308 with 0x01 is 30.8; with no bit the value stays an integer.
					// valueString is rewritten in place, so any holder of the reference sees the
					// new text.
					if ((states[4] & 0x01) > 0) {
						valueString.replace(0, valueString.length(), String.format("% 06.1f", (float) value/10.0));
						measuredValue /= 10.0;
					} else if ((states[4] & 0x02) > 0) {
						valueString.replace(0, valueString.length(), String.format("% 06.2f", (float) value/100.0));
						measuredValue /= 100.0;
					} else if ((states[4] & 0x04) > 0) {
						valueString.replace(0, valueString.length(), String.format("% 05.3f", (float) value/1000.0));
						measuredValue /= 1000.0;
					} else {
						valueString.replace(0, valueString.length(), String.format("% 05d", value));
					}
				}
			}
			
			break;
		}
	}
}

/**
 * Range codes repeat between units, so the volts table serves both volt modes and the amps table
 * serves every other mode; an unlisted code gives 0.0.
 */
private double getMaxValue()
{
	double result = 0.0;
	if (mode == K_MODE_AC_VOLTS || mode == K_MODE_DC_VOLTS) {
		switch (range) {
			case K_RANGE_MVOLT_400: case K_RANGE_VOLT_400: result = 400.0; break;
			case K_RANGE_VOLT_1000: result = 1000.0; break;
			case K_RANGE_VOLT_40: result = 40.0; break;
			case K_RANGE_VOLT_4: result = 4.0; break;
		}
	} else {
		switch (range) {
			case K_RANGE_APMS_1000: result = 1000.0; break;
			case K_RANGE_APMS_400: case K_RANGE_uAPMS_400: case K_RANGE_mAPMS_400:
				result = 400.0; break;
			case K_RANGE_APMS_40: case K_RANGE_mAPMS_40: result = 40.0; break;
			case K_RANGE_APMS_4: result = 4.0; break;
			case K_RANGE_uAPMS_4000: result = 4000.0; break;
		}
	}
	return result;
}

/**
 * Returns null for any code other than the four listed.
 */
static public String getModeString(int mode)
{
	String result = null;
	switch (mode) {
		case K_MODE_AC_VOLTS: result = MODE_AC_VOLTS; break;
		case K_MODE_DC_VOLTS: result = MODE_DC_VOLTS; break;
		case K_MODE_AC_AMPS: result = MODE_AC_AMPS; break;
		case K_MODE_DC_AMPS: result = MODE_DC_AMPS; break;
	}
	return result;
}

/**
 * Returns null for any other mode or unlisted range, including the autorange code.
 */
static public String getRangeString(int range, int mode)
{
	String result = null;
	if (mode == K_MODE_AC_VOLTS || mode == K_MODE_DC_VOLTS) {
		switch (range) {
			case K_RANGE_MVOLT_400: result = (mode == K_MODE_AC_VOLTS) ? RANGE_AC_MVOLT_400 : RANGE_DC_MVOLT_400; break;
			case K_RANGE_VOLT_400: result = (mode == K_MODE_AC_VOLTS) ? RANGE_AC_VOLT_400 : RANGE_DC_VOLT_400; break;
			case K_RANGE_VOLT_1000: result = (mode == K_MODE_AC_VOLTS) ? RANGE_AC_VOLT_1000 : RANGE_DC_VOLT_1000; break;
			case K_RANGE_VOLT_40: result = (mode == K_MODE_AC_VOLTS) ? RANGE_AC_VOLT_40 : RANGE_DC_VOLT_40; break;
			case K_RANGE_VOLT_4: result = (mode == K_MODE_AC_VOLTS) ? RANGE_AC_VOLT_4 : RANGE_DC_VOLT_4; break;
		}
	} else if (mode == K_MODE_AC_AMPS || mode == K_MODE_DC_AMPS) {
		switch (range) {
			case K_RANGE_APMS_1000: result = (mode == K_MODE_AC_AMPS) ? RANGE_AC_APMS_1000 : RANGE_DC_APMS_1000; break;
			case K_RANGE_APMS_400: result = (mode == K_MODE_AC_AMPS) ? RANGE_AC_APMS_400 : RANGE_DC_APMS_400; break;
			case K_RANGE_APMS_40: result = (mode == K_MODE_AC_AMPS) ? RANGE_AC_APMS_40 : RANGE_DC_APMS_40; break;
			case K_RANGE_APMS_4: result = (mode == K_MODE_AC_AMPS) ? RANGE_AC_APMS_4 : RANGE_DC_APMS_4; break;
			case K_RANGE_mAPMS_400: result = (mode == K_MODE_AC_AMPS) ? RANGE_AC_mAPMS_400 : RANGE_DC_mAPMS_400; break;
			case K_RANGE_mAPMS_40: result = (mode == K_MODE_AC_AMPS) ? RANGE_AC_mAPMS_40 : RANGE_DC_mAPMS_40; break;
			case K_RANGE_uAPMS_400: result = (mode == K_MODE_AC_AMPS) ? RANGE_AC_uAPMS_400 : RANGE_DC_uAPMS_400; break;
			case K_RANGE_uAPMS_4000: result = (mode == K_MODE_AC_AMPS) ? RANGE_AC_uAPMS_4000 : RANGE_DC_uAPMS_4000; break;
		}
	}
	return result;
}

/**
 * Returns 0 for the 1000 ranges and for any unlisted mode or range, including the 4000 microamp
 * range.
 */
static public int getPrecision(int range, int mode)
{
	int result = 0;
	if (mode == K_MODE_AC_VOLTS || mode == K_MODE_DC_VOLTS) {
		switch (range) {
			case K_RANGE_MVOLT_400: result = 1; break;
			case K_RANGE_VOLT_400: result = 1; break;
			case K_RANGE_VOLT_1000: result = 0; break;
			case K_RANGE_VOLT_40: result = 2; break;
			case K_RANGE_VOLT_4: result = 3; break;
		}
	} else if (mode == K_MODE_AC_AMPS || mode == K_MODE_DC_AMPS) {
		switch (range) {
			case K_RANGE_APMS_1000: result = 0; break;
			case K_RANGE_APMS_400: case K_RANGE_mAPMS_400: case K_RANGE_uAPMS_400: result = 1; break;
			case K_RANGE_APMS_40: case K_RANGE_mAPMS_40: result = 2; break;
			case K_RANGE_APMS_4: result = 3; break;
		}
	}
	return result;	
}

} // class Protocol
