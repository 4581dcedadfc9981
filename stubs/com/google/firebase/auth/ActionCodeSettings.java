// Stand-in for Firebase Authentication (not served): where an emailed link leads, and whether the
// app handles it; the email links carry these settings.
package com.google.firebase.auth;

public class ActionCodeSettings
{
    public static class Builder
    {
        private final ActionCodeSettings _settings = new ActionCodeSettings();

        public Builder setUrl( String url )
        {
            _settings.url = url;
            return this;
        }

        public Builder setHandleCodeInApp( boolean handleCodeInApp )
        {
            _settings.handleCodeInApp = handleCodeInApp;
            return this;
        }

        public Builder setIOSBundleId( String iOSBundleId )
        {
            _settings.iOSBundleId = iOSBundleId;
            return this;
        }

        public Builder setAndroidPackageName( String packageName, boolean installIfNotAvailable, String minimumVersion )
        {
            _settings.androidPackageName = packageName;
            _settings.androidInstallApp = installIfNotAvailable;
            _settings.androidMinimumVersion = minimumVersion;
            return this;
        }

        public ActionCodeSettings build()
        {
            // Returns even when no URL was set, unlike Firebase, whose build throws
            // IllegalArgumentException in that case.
            return _settings;
        }
    }

    String url, iOSBundleId, androidPackageName, androidMinimumVersion;
    boolean handleCodeInApp, androidInstallApp;

    public static Builder newBuilder()
    {
        return new Builder();
    }
}
