package net.jaltatra.utils;

import java.io.File;

import net.jaltatra.TestSupport;
import net.jaltatra.stubs.server.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class JaltaTraSdkTest {
    @Test
    public void pagingGoesInTheQueryAndFailuresGiveTheirStatus() throws Exception {
        TestSupport.resetSingletons();
        StubServer server = StubServer.shared();
        AbsSdk.SdkResult r = new JaltaTraSdk().getProducts(19, 5, 0);
        assertEquals(200, r.ret);
        JSONArray data = new JSONObject(r.response).getJSONArray("data");
        assertEquals(2, data.length());
        assertEquals(20, data.getJSONObject(0).getInt("id"));
        File dir = server.getDataDir();
        server.setDataDir(new File(dir, "none"));
        try {
            assertEquals(500, new JaltaTraSdk().getProducts(0, 5, 0).ret);
        } finally {
            server.setDataDir(dir);
        }
        AbsSdk.HttpWrap hw = new JaltaTraSdk().new HttpWrap(AbsSdk.METHOD_GET);
        hw.setFunction("http://127.0.0.1:1/none");
        assertEquals(0, hw.doHttpMethod().ret);
    }
}
