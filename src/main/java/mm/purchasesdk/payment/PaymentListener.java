/*
 * Parses a flat XML response into a map from the root's child elements to their text, and
 * subclasses read their fields from that map. parse keeps the new map only when the required leaf
 * is present, so a failed parse leaves the earlier fields in place.
 */
package mm.purchasesdk.payment;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A response from the server: the leaves of its root element by name.
 */
public class PaymentListener {
	protected Map<String, String> fields = new HashMap<String, String>();
	private String errorMessage;

	/** False when the XML is malformed or has no ReturnCode. */
	public boolean parse(String xml) {
		return parse(xml, "ReturnCode");
	}

	/** Keeps the leaves; false when the XML is malformed or lacks the required leaf. */
	protected boolean parse(String xml, String required) {
		Map<String, String> leaves = readLeaves(xml);
		if (leaves == null || leaves.get(required) == null) {
			return false;
		}
		fields = leaves;
		return true;
	}

	/** The text of each leaf element under the root, or null for malformed XML. */
	public static Map<String, String> readLeaves(String xml) {
		Map<String, String> leaves = new HashMap<String, String>();
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(xml));
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// Depth 2 means direct children of the root; when a name appears twice, the later
				// text wins.
				if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
					String name = parser.getName();
					// nextText throws on a child that has elements of its own, which makes the
					// whole document count as malformed.
					leaves.put(name, parser.nextText());
				}
			}
		} catch (Exception e) {
			// A null xml also ends here, because StringReader throws on null.
			return null;
		}
		return leaves;
	}

	public String get(String name) {
		return fields.get(name);
	}

	public String getReturnCode() {
		return get("ReturnCode");
	}

	public String getOrderId() {
		return get("OrderID");
	}

	public void setOrderId(String orderId) {
		fields.put("OrderID", orderId);
	}

	public void setErrorMessage(String message) {
		errorMessage = message;
	}
}
