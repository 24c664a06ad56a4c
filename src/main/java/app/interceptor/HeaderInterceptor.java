package app.interceptor;

import g.l.i_2;

import h.c0;
import h.g0;
import h.h0;
import h.m0.c_2;
import h.m0.g.g_2;
import h.v;
import h.w;
import h.x;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

// Rebuilds each request with a JSON Content-Type header before passing it on.
public final class HeaderInterceptor implements x {

    public static final HeaderInterceptor INSTANCE = new HeaderInterceptor();

    @Override
    public final h0 a(x.a chain) {
        // The chain is cast to g_2 to reach its request field f.
        g_2 realChain = (g_2) chain;
        c0 request = realChain.f;
        g.p.c.g_2.f(request, "request");
        new LinkedHashMap();
        w url = request.b;
        String method = request.c_4;
        g0 body = request.e;
        // The tags are copied so the new request does not share the old map.
        Map tags = request.f.isEmpty() ? new LinkedHashMap() : new LinkedHashMap(request.f);
        v.a headersBuilder = request.d_4.k();
        g.p.c.g_2.f("Content-Type", "name");
        g.p.c.g_2.f("application/json;charset=UTF-8",
                "value");
        // Adds the JSON Content-Type to the headers copied from the original request.
        headersBuilder.a("Content-Type", "application/json;charset=UTF-8");
        // The url check comes before the headers are built, so a request without a url fails
        // before any copying.
        if (url == null) {
            throw new IllegalStateException(("url == null"));
        }
        v headers = headersBuilder.c();
        byte[] bytes = c_2.a_4;
        g.p.c.g_2.f(tags, "$this$toImmutableMap");
        // An empty tag map becomes i_2.b; otherwise the request gets an unmodifiable copy.
        return realChain.c(new c0(url, method, headers, body, tags.isEmpty() ? i_2.b : Collections.unmodifiableMap(new LinkedHashMap(tags))));
    }
}
