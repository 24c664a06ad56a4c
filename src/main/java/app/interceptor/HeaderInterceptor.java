package app.interceptor;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

// Rebuilds each request with a JSON Content-Type header before passing it on.
public final class HeaderInterceptor implements Interceptor {

    public static final HeaderInterceptor INSTANCE = new HeaderInterceptor();

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        // The builder copies url, method, body and tags, so the new request does not share the
        // old tag map.
        Request.Builder requestBuilder = request.newBuilder();
        Headers.Builder headersBuilder = request.headers().newBuilder();
        // Adds the JSON Content-Type to the headers copied from the original request.
        headersBuilder.add("Content-Type", "application/json;charset=UTF-8");
        Headers headers = headersBuilder.build();
        return chain.proceed(requestBuilder.headers(headers).build());
    }
}
