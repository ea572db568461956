package com.dordero.android.ibackup.activity.trustedDevice;

/**
 * Body of the trusted-device requests (check IP, send code, verify code): encrypted username and
 * password, and the resend flag or the entered code.
 */
public class TrustedDeviceCredential {

    String username;
    String password;
    String resend;
    String otp;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setResend(String resend) {
        this.resend = resend;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }
}
