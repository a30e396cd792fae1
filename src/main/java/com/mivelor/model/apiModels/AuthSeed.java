/*
 * Mutable field-only record of an auth email, seed, timestamps, token and access flag.
 */
package com.mivelor.model.apiModels;

import java.util.Date;

public class AuthSeed {
    public String authEmail;
    public String seed;
    public Date createdAt;
    public Date updatedAt;

    public String authToken;
    public boolean access;
}
