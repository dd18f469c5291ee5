package com.torvevia.webutil.caching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torvevia.webutil.WebRig;

import org.junit.Test;

public class ApplicationServiceCacheControlFilterTest {

    /** F4: the skinning service is cached for the default hour, the timeout and error pages not at all. */
    @Test
    public void cacheControlPerService() throws Exception {
        WebRig web = new WebRig().filter(ApplicationServiceCacheControlFilter.class).start();
        try {
            assertEquals("max-age=3600", web.get("/app/page?service=skinning", null).header("Cache-Control"));
            assertEquals("no-cache", web.get("/app/page?service=timeout", null).header("Cache-Control"));
            assertEquals("no-cache", web.get("/app/page?service=error", null).header("Cache-Control"));
            assertNull(web.get("/app/page?service=other", null).header("Cache-Control"));
            assertNull(web.get("/app/page?service=", null).header("Cache-Control"));
            assertEquals("<form action='x'>null</form>", web.get("/app/page", null).body);
        } finally {
            web.stop();
        }
    }

    /** The maxAge init parameter sets the age; a value that is no number falls back to an hour. */
    @Test
    public void maxAgeInitParameter() throws Exception {
        WebRig web = new WebRig().filter(ApplicationServiceCacheControlFilter.class, "maxAge", "60").start();
        WebRig bad = new WebRig().filter(ApplicationServiceCacheControlFilter.class, "maxAge", "1h").start();
        try {
            assertEquals("max-age=60", web.get("/app/page?service=skinning", null).header("Cache-Control"));
            assertEquals("max-age=3600", bad.get("/app/page?service=skinning", null).header("Cache-Control"));
        } finally {
            web.stop();
            bad.stop();
        }
    }
}
