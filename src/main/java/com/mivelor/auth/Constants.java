package com.mivelor.auth;

public class Constants {

    /**
     * The parameters of the last AppAuth request; set by UserAuth.getAuthRequest.
     */
    public static Oauth2Params OAUTH2PARAMS;
}
