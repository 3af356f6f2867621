/*
 * Encodes a range of bytes as standard base 64 characters with '=' padding. The static block
 * builds the 64-character alphabet once, along with a reverse table from character code to 6-bit
 * value. Every three input bytes become four output characters, so the returned array's length is
 * always a multiple of four.
 */
package com.valvovel.ascar.smartdriver;

public class Base64
{

	/*******************************************************************************************************
	 * * Constants
	 ******************************************************************************************************/

	private static final String lineSeparator = System.getProperty("line.separator");
	private static final char[] alphabet = new char[64]; // the base 64 encoding alphabet
	private static final byte[] decodeTable = new byte[128]; // maps base 64 characters to their numeric values

	// define the base 64 encoding alphabet and its reverse table
	static
	{
		int i = 65, j = 0; // A-Z
		while(i <= 90)
			Base64.alphabet[j++] = (char)(i++); // A-Z
		i = 97; // a-z
		while(i <= 122)
			Base64.alphabet[j++] = (char)(i++); // a-z
		i = 48; // 0-9
		while(i <= 57)
			Base64.alphabet[j++] = (char)(i++); // 0-9
		// The index into alphabet is the 6-bit value, so the order A-Z, a-z, 0-9, '+', '/' is what
		// maps 0 to 'A' and 63 to '/'.
		Base64.alphabet[j++] = '+';
		Base64.alphabet[j++] = '/';
		// Characters outside the alphabet map to -1, and only ASCII codes 0 to 127 have entries.
		for(i = 0; i < Base64.decodeTable.length; i++)
			Base64.decodeTable[i] = -1;
		// This pass runs after the -1 fill, so only the 64 alphabet characters get real values.
		for(i = 0; i < 64; i++)
			Base64.decodeTable[Base64.alphabet[i]] = (byte)i;
	}

	/*******************************************************************************************************
	 * * Methods
	 ******************************************************************************************************/

	public static char[] encode(byte[] data, int position, int limit)
	{
		// limit is a byte count from position, not an end index. For limit 4 this gives (16+2)/3 =
		// 6 real characters in an array of 4*2 = 8, so the last two become '='.
		int charsLength = (4 * limit + 2) / 3; // length of character array to return (before padding)
		char[] chars = new char[4 * ((limit + 2) / 3)]; // character array to return
		// Compute the base 64 representation of every 24-bit group of bits, padding the last one with '='
		for(int i = position, k = 0; i < position + limit; i = i + 3, k = k + 4)
		{
			// Bytes past the end of the range count as 0, so a final group of one or two bytes
			// still encodes. Output slots at or past charsLength are then replaced by '='.
			int b1 = data[i] & 0xFF, b2 = i + 1 < position + limit ? data[i + 1] & 0xFF : 0, b3 =
							i + 2 < position + limit ? data[i + 2] & 0xFF : 0;
			// Worked example for the single byte 0xFF with limit 1: charsLength is (4+2)/3 = 2 and
			// the array has 4 slots. b1 = 255 gives index 63 ('/') and (3<<4) = 48 ('w'), and
			// slots 2 and 3 become '=', so the result is "/w==". A limit of 0 returns an empty
			// array, and data must hold position + limit bytes.
			chars[k] = Base64.alphabet[b1 >>> 2];
			chars[k + 1] = Base64.alphabet[(b1 & 0x03) << 4 | b2 >>> 4];
			chars[k + 2] = k + 2 < charsLength ? Base64.alphabet[(b2 & 0x0F) << 2 | (b3 >>> 6)] : '=';
			chars[k + 3] = k + 3 < charsLength ? Base64.alphabet[b3 & 0x3F] : '=';
		}
		return chars;
	}
}
