package com.garrovio.utils;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.garrovio.core.Config;
import com.garrovio.models.ATShareItem;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ATUtilTest {
    @Test
    public void shareUrlsFollowTheItemAndConfig() {
        // As DrawRace2Activity sets it.
        Config.configObject().setShouldUseFacebookConnect(true);
        Config.configObject().setAddThisPubId("YOUR_ADDTHIS_PUB_ID");
        ATShareItem item = new ATShareItem("http://example.org/a b", "Draw Race", "Fast & fun");

        // Query values are form-encoded: a space becomes '+', '&' becomes %26, and ':' and '/'
        // become %3A and %2F. With the flag set, the path is forward/<service>/offer, and the text
        // goes in description.
        assertEquals("http://api.garrovio.com/oexchange/0.8/forward/facebook/offer?url=http%3A%2F%2Fexample.org%2Fa+b"
                + "&title=Draw+Race&description=Fast+%26+fun&pco=drd-0.0.5&pubid=YOUR_ADDTHIS_PUB_ID",
                ATUtil.buildUrl(item, "facebook", true));
        // Twitter takes the text as "text" instead of "description" and adds via, which reads the
        // literal "null" when nothing set it.
        assertEquals("http://api.garrovio.com/oexchange/0.8/forward/twitter/offer?url=http%3A%2F%2Fexample.org%2Fa+b"
                + "&title=Draw+Race&text=Fast+%26+fun&via=null&pco=drd-0.0.5&pubid=YOUR_ADDTHIS_PUB_ID",
                ATUtil.buildUrl(item, "twitter", true));
        // Without the flag, the path is shared/<service> instead of forward/<service>/offer.
        assertTrue(ATUtil.buildUrl(item, "digg", false).startsWith("http://api.garrovio.com/oexchange/0.8/shared/digg?url="));

        assertTrue(ATUtil.isNonOExchange("Facebook"));
        assertFalse(ATUtil.isNonOExchange("twitter"));
        assertTrue(ATUtil.isNonOExchange("mailto"));
        assertTrue(ATUtil.doesSupportImageSharing("tumblr"));
        assertFalse(ATUtil.doesSupportImageSharing("digg"));
        // null encodes to the empty string instead of throwing.
        assertEquals("", ATUtil.encodeUrl(null));
    }

    @Test
    public void postBodyIsMultipart() throws Exception {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("title", "Race");
        // LinkedHashMap keeps the parameter order, which the expected body depends on.
        String body = new String(ATUtil.generatePostBody(params, "XyZ", "img", new byte[] { 'P', 'N', 'G' }), StandardCharsets.UTF_8);
        // The file part is always named image.jpg, even though the content type is image/png. Each
        // part ends in CRLF before the next delimiter, and the body closes with --XyZ--.
        assertEquals("--XyZ\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nRace\r\n--XyZ\r\n"
                + "Content-Disposition: form-data; name=\"img\"; filename=\"image.jpg\"\r\nContent-Type: image/png\r\n\r\n"
                + "PNG\r\n--XyZ--\r\n", body);

        // A picture is one part too, followed only by the closing delimiter.
        Bitmap picture = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // ISO-8859-1 maps every byte to exactly one char, so the binary picture bytes survive
        // decoding, which UTF-8 would not guarantee.
        body = new String(ATUtil.generatePostBody(new LinkedHashMap<String, String>(), "XyZ", "img", picture), StandardCharsets.ISO_8859_1);
        // Three pieces means exactly two "--XyZ": the picture part's opening delimiter and the
        // closing one.
        assertEquals(3, body.split("--XyZ", -1).length);
        assertTrue(body.endsWith("\r\n--XyZ--\r\n"));
    }
}
