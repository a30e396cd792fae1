/*
 * Mutable field-only record of an account email, a license count and device ids.
 */
package com.mivelor.model.apiModels;

import java.util.List;

public class LicenseStatus {

    public String email;
    public int numLicenses;
    public List<String> deviceIds;

}
