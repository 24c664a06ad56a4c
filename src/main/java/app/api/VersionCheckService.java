/*
 * Declares a Retrofit POST call that sends a version-check request body and returns the parsed
 * version-check response.
 */
package app.api;

import com.melvirio.ctc.models.VersionCheckReq;
import com.melvirio.ctc.models.VersionCheckRes;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface VersionCheckService {
    @POST("mobile/getAppVersion")
    Call<VersionCheckRes> checkAppVersion(@Body VersionCheckReq req);
}
