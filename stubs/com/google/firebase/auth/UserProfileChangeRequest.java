// Stand-in for Firebase Authentication (not served): the profile fields to change, only those set.
package com.google.firebase.auth;

import android.net.Uri;

public class UserProfileChangeRequest
{
    public static class Builder
    {
        private final UserProfileChangeRequest _request = new UserProfileChangeRequest();

        public Builder setDisplayName( String displayName )
        {
            _request.displayName = displayName;
            _request.nameSet = true;
            return this;
        }

        public Builder setPhotoUri( Uri photoUri )
        {
            _request.photoUri = photoUri;
            _request.photoSet = true;
            return this;
        }

        /**
         * Returns the builder's own request, so later setters still change it; Firebase builds a
         * new one.
         */
        public UserProfileChangeRequest build()
        {
            return _request;
        }
    }

    String displayName;
    Uri photoUri;
    boolean nameSet, photoSet;
}
