/*
 * Base for requests: subclasses list their leaves, and toXml writes them as one flat XML element.
 */
package mm.purchasesdk.payment;

import com.ccit.mmwlan.vo.SignView;

/**
 * A request to the server: one root element of leaf elements.
 */
public abstract class PaymentRequest {
	protected SignView signView;

	public void setSignView(SignView signView) {
		this.signView = signView;
	}

	/** The request body as XML. */
	public abstract String buildRequest();

	/** Builds root with the leaves name1, value1, name2, value2, ... */
	public static String toXml(String root, String... leaves) {
		StringBuilder xml = new StringBuilder("<" + root + ">");
		// Leaves come in name, value pairs, and an odd count throws
		// ArrayIndexOutOfBoundsException. Names are written unescaped.
		for (int i = 0; i < leaves.length; i += 2) {
			xml.append('<').append(leaves[i]).append('>').append(escape(leaves[i + 1]))
					.append("</").append(leaves[i]).append('>');
		}
		return xml.append("</").append(root).append('>').toString();
	}

	public static String escape(String value) {
		if (value == null) {
			return "";
		}
		// & is replaced first so the & of &lt; and &gt; is not escaped again; "a<b" becomes
		// "a&lt;b".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
