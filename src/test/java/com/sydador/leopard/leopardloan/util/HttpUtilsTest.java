/*
 * Checks HttpUtils.invokePost and invokeGet against the local loan API server. A path the server
 * knows gives the reply body as text. A path it answers with 404, or a port where it does not
 * listen, gives null.
 */
package com.sydador.leopard.leopardloan.util;

import static com.sydador.leopard.leopardloan.Stand.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HttpUtils' public calls against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    @Test
    public void invokePostSendsTheFormAndReturnsTheBody() throws Exception {
        String body = HttpUtils.invokePost("http://www.loan-api.example/api/user/getcode",
                new BasicNameValuePair("mobile", "13800000007"), new BasicNameValuePair("regcode", "device-7"));
        assertEquals(200, new JSONObject(body).getInt("status"));
        // The server keeps the regcode posted with each mobile, so reading it back shows the
        // second form pair really arrived.
        assertEquals("device-7", stub("/stub/sms/13800000007").getJSONObject("data").getString("regcode"));
    }

    @Test
    public void invokePostReturnsNullWhenNotOkOrUnreachable() {
        assertNull(HttpUtils.invokePost("http://www.loan-api.example/api/no/such/path",
                new BasicNameValuePair("mobile", "13800000008")));
        // The server listens only on 80 (and 443 with TLS), so port 1 fails to connect and gives
        // null.
        assertNull(HttpUtils.invokePost("http://www.loan-api.example:1/api/user/getcode"));
    }

    @Test
    public void invokeGetReturnsTheBodyOrNullWhenNotOkOrUnreachable() throws Exception {
        JSONObject menu = new JSONObject(HttpUtils.invokeGet("http://www.loan-api.example/api/shuing/menulist"));
        assertEquals(7, menu.getJSONArray("data").length());
        assertNull(HttpUtils.invokeGet("http://www.loan-api.example/api/no/such/path"));
        assertNull(HttpUtils.invokeGet("http://www.loan-api.example:1/api/shuing/menulist"));
    }
}
