// Stand-in for Firebase Authentication (not served): a provider to sign in with, its scopes and
// custom parameters.
package com.google.firebase.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OAuthProvider
{
    public static class Builder
    {
        private final OAuthProvider _provider;

        Builder( String providerId )
        {
            _provider = new OAuthProvider( providerId );
        }

        public Builder setScopes( List<String> scopes )
        {
            _provider.scopes = scopes;
            return this;
        }

        public Builder addCustomParameter( String key, String value )
        {
            _provider.parameters.put( key, value );
            return this;
        }

        public OAuthProvider build()
        {
            return _provider;
        }
    }

    private final String _providerId;
    List<String> scopes = new ArrayList<String>();
    final Map<String, String> parameters = new HashMap<String, String>();

    private OAuthProvider( String providerId )
    {
        _providerId = providerId;
    }

    public static Builder newBuilder( String providerId )
    {
        return new Builder( providerId );
    }

    public String getProviderId()
    {
        return _providerId;
    }
}
