/*
 * Declares the Retrofit calls for the license and authentication endpoints, each returning an
 * RxJava Single that emits one parsed response. Email, token and authorization values travel as
 * HTTP headers. The license write also sends a JSON body.
 */
package com.mivelor.retrofit;

import com.mivelor.model.apiModels.AuthSeed;
import com.mivelor.model.apiModels.LicenseStatus;

import io.reactivex.Single;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface MyApi {
    @POST("/serv/license/user")
    Single<LicenseStatus> writeLicense(@Header("token") String token, @Header("Content-Type") String content_type, @Body LicenseStatus body);
    @GET("/serv/license/user")
    Single<LicenseStatus> getLicense(@Header("email") String email);
    @GET("/serv/auth/seed")
    Single<AuthSeed> getAuthSeed(@Header("email") String email);
    @GET("/serv/auth/verify")
    Single<AuthSeed> getAccessToken(@Header("authorization") String auth, @Header("email") String email);
}
