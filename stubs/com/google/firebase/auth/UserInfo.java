// Stand-in for Firebase Authentication (not served): one identity of an account, the account's
// own (provider "firebase") or a linked provider's.
package com.google.firebase.auth;

import android.net.Uri;

public class UserInfo
{
    final String providerId;
    String uid, email, phoneNumber, displayName;
    Uri photoUrl;
    boolean emailVerified;

    UserInfo( String providerId, String uid, String email, String phoneNumber )
    {
        this.providerId = providerId;
        this.uid = uid;
        this.email = email;
        this.phoneNumber = phoneNumber;
    }

    public String getProviderId()
    {
        return providerId;
    }

    public String getUid()
    {
        return uid;
    }

    public String getEmail()
    {
        return email;
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public Uri getPhotoUrl()
    {
        return photoUrl;
    }

    public boolean isEmailVerified()
    {
        return emailVerified;
    }
}
