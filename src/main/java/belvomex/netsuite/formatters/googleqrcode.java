package belvomex.netsuite.formatters;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * googleqrcode([size]): an HTML image of the value as a QR code from Google Charts (150x150 by default).
 */
public class googleqrcode extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return "<img src=\"https://chart.googleapis.com/chart?cht=qr&amp;chs=" + html(param(p, 0, "150x150"))
				+ "&amp;chl=" + html(URLEncoder.encode(v, StandardCharsets.UTF_8)) + "\" alt=\"" + html(v) + "\"/>";
	}
}
