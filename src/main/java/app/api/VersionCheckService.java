package app.api;

import com.melvirio.ctc.models.VersionCheckReq;
import com.melvirio.ctc.models.VersionCheckRes;

import k.d;
import app.annotations.o;

/**
 * Sends req to the mobile/getAppVersion endpoint and reads the reply as VersionCheckRes.
 */
public interface VersionCheckService {
    @o("mobile/getAppVersion")
    d<VersionCheckRes> checkAppVersion(@k.m0.a VersionCheckReq req);
}
