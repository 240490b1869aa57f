package com.evvador.http;

import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The meal-voucher payment call: a SOAP 1.1 request carrying the scanned token, the amount in
 * cents and the shop's device code. Its answer is the XML that MovementActivity reads
 * (DistributedAmount with Amount and Type, or Message), sent encoded as the text of the
 * ...Result element of the SOAP body.
 */
public class ApetizSoapHelper {
    public static final String URL = "https://ws.apetiz.example/PaymentService.asmx";
    private static final String NAMESPACE = "http://ws.apetiz.example/";
    private static final String METHOD = "Payment";

    public String send(String token, int amount, String device) throws IOException, XmlPullParserException {
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + METHOD + " xmlns=\"" + NAMESPACE + "\">"
                + "<Token>" + TextUtils.htmlEncode(token) + "</Token>"
                + "<Amount>" + amount + "</Amount>"
                + "<Device>" + TextUtils.htmlEncode(device) + "</Device>"
                + "</" + METHOD + "></soap:Body></soap:Envelope>";
        Request request = new Request.Builder().url(MyHttpConnection.redirect(URL))
                .header("SOAPAction", "\"" + NAMESPACE + METHOD + "\"")
                .post(RequestBody.create(MediaType.parse("text/xml; charset=utf-8"), envelope))
                .build();
        String reply;
        try (Response response = MyHttpConnection.getClient().newCall(request).execute()) {
            if (!response.isSuccessful())
                throw new IOException("HTTP " + response.code());
            reply = response.body().string();
        }

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(reply));
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getName().endsWith("Result"))
                return parser.nextText();
        }
        // No encoded result: the body itself is the answer.
        return reply;
    }
}
