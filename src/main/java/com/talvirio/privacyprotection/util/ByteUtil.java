package com.talvirio.privacyprotection.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Byte counts as text.
 */
public class ByteUtil {

	/**
	 * Bytes as megabytes with two decimals, rounded up, e.g. 1572864 gives "1.50MB".
	 */
	public static String formatMbUp(long bytes) {
		BigDecimal mb = new BigDecimal(bytes).divide(new BigDecimal(1024 * 1024), 2,
				RoundingMode.UP);
		return mb.toPlainString() + "MB";
	}
}
