package belvomex.netsuite.formatters;

/**
 * captcha: the HTML of a Google reCAPTCHA box for the site key of the value.
 */
public class captcha extends CoreFormatter {
	@Override
	protected String apply(String v, String[] p) {
		return "<div class=\"g-recaptcha\" data-sitekey=\"" + html(v) + "\"></div>";
	}
}
