/*
 * Looks up the channel id by running a pull parser over the mmiap XML text and taking the text of
 * its channel element. A found id is cached in a static field for later calls, while a parse or
 * read error clears it and returns null.
 */
package mm.purchasesdk.channel;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import mm.purchasesdk.util.Logger2;
import mm.purchasesdk.license.FileLicenseRepository;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ChannelReader {
	private static final String TAG = ChannelReader.class.getSimpleName();
	private static String channelId = null;

	public static String getChannelId(final Context context) {
		if(channelId != null){
			return channelId;
		}
		final String mmiap = FileLicenseRepository.readMmiapXml();
		try {
			final XmlPullParser pullParser = XmlPullParserFactory.newInstance()
					.newPullParser();
			final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
					mmiap.getBytes());
			pullParser.setInput(byteArrayInputStream, "utf-8");

			int eventType = pullParser.getEventType();
			while (XmlPullParser.END_DOCUMENT != eventType) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if ("channel".equals(pullParser.getName())) {
						// Each channel element overwrites the value, so the last one in the
						// document wins; with none, null is returned and the next call parses
						// again.
						channelId = pullParser.nextText();
					}
					break;
				}
				eventType = pullParser.next();
			}
		} catch (final XmlPullParserException e) {
			Logger2.logException(TAG,"failed to read mmiap.xml excepiton. ",e);
			channelId = null;
			return null;
		} catch (final IOException e) {
			Logger2.logException(TAG,"failed to read mmiap.xml. io excetion ",e);
			channelId = null;
			return null;
		}
		Logger2.debug(TAG,"LOCAL ChannelID:"+channelId);
		return channelId;
	}
}
