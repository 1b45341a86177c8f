package belvomex.netsuite.formatters;

import java.math.BigDecimal;
import java.math.RoundingMode;

import belvomex.netsuite.RSBException;

/**
 * readablesize: a size in bytes as B, KB, MB, GB, TB or PB (1024 each), with one decimal above bytes.
 */
public class readablesize extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) throws RSBException {
		final String[] units = { "B", "KB", "MB", "GB", "TB", "PB" };
		final BigDecimal k = BigDecimal.valueOf(1024);
		BigDecimal n = num(v);
		int u = 0;
		while (u < units.length - 1 && n.abs().setScale(u == 0 ? 0 : 1, RoundingMode.HALF_UP).compareTo(k) >= 0) {
			n = n.divide(k, MC);
			u++;
		}
		return text(n.setScale(u == 0 ? 0 : 1, RoundingMode.HALF_UP)) + " " + units[u];
	}
}
