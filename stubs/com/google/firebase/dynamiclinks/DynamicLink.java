// Stand-in for Firebase Dynamic Links (not served): a built link, its builder, and the parameter
// groups, each kept as the query parameters it adds to the long link.
package com.google.firebase.dynamiclinks;

import android.app.Application;
import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DynamicLink
{
    private final Uri _uri;

    DynamicLink( Uri uri )
    {
        _uri = uri;
    }

    public Uri getUri()
    {
        return _uri;
    }

    static class Params
    {
        final Map<String, String> query = new LinkedHashMap<String, String>();

        void put( String key, Object value )
        {
            if (value != null) query.put( key, value.toString() );
        }
    }

    public static final class Builder
    {
        private final FirebaseDynamicLinks _owner;
        private final Params _params = new Params();
        private Uri _link;
        private String _prefix;

        Builder( FirebaseDynamicLinks owner )
        {
            _owner = owner;
        }

        public Builder setLink( Uri link )
        {
            _link = link;
            return this;
        }

        public Builder setDynamicLinkDomain( String domain )
        {
            return setDomainUriPrefix( "https://" + domain );
        }

        public Builder setDomainUriPrefix( String prefix )
        {
            _prefix = prefix;
            return this;
        }

        public Builder setAndroidParameters( AndroidParameters p )
        {
            return add( p );
        }

        public Builder setIosParameters( IosParameters p )
        {
            return add( p );
        }

        public Builder setGoogleAnalyticsParameters( GoogleAnalyticsParameters p )
        {
            return add( p );
        }

        public Builder setItunesConnectAnalyticsParameters( ItunesConnectAnalyticsParameters p )
        {
            return add( p );
        }

        public Builder setSocialMetaTagParameters( SocialMetaTagParameters p )
        {
            return add( p );
        }

        private Builder add( Params p )
        {
            _params.query.putAll( p.query );
            return this;
        }

        /** The long link: the domain URI prefix with the deep link and every parameter in its query. */
        public DynamicLink buildDynamicLink()
        {
            if (_prefix == null || _prefix.isEmpty()) throw new IllegalArgumentException( "No domain URI prefix or dynamic link domain set" );
            if (_link == null || _link.toString().isEmpty()) throw new IllegalArgumentException( "No link set" );
            Uri.Builder b = Uri.parse( _prefix.endsWith( "/" ) ? _prefix : _prefix + "/" ).buildUpon()
                    .appendQueryParameter( "link", _link.toString() );
            for (Map.Entry<String, String> e : _params.query.entrySet()) b.appendQueryParameter( e.getKey(), e.getValue() );
            return new DynamicLink( b.build() );
        }

        public Task<ShortDynamicLink> buildShortDynamicLink()
        {
            return _owner.shorten( this );
        }
    }

    public static final class AndroidParameters extends Params
    {
        public static final class Builder
        {
            private final AndroidParameters _p = new AndroidParameters();

            /** For the app's own package. */
            public Builder()
            {
                // Passes the process name, which matches the package name only in the app's
                // default process, while the library's no-argument builder takes the package name
                // from the Firebase app's context.
                this( Application.getProcessName() );
            }

            public Builder( String packageName )
            {
                _p.put( "apn", packageName );
            }

            public Builder setMinimumVersion( int version )
            {
                _p.put( "amv", version );
                return this;
            }

            public Builder setFallbackUrl( Uri url )
            {
                _p.put( "afl", url );
                return this;
            }

            public AndroidParameters build()
            {
                return _p;
            }
        }
    }

    public static final class IosParameters extends Params
    {
        public static final class Builder
        {
            private final IosParameters _p = new IosParameters();

            public Builder( String bundleId )
            {
                _p.put( "ibi", bundleId );
            }

            public Builder setAppStoreId( String id )
            {
                _p.put( "isi", id );
                return this;
            }

            public Builder setIpadBundleId( String id )
            {
                _p.put( "ipbi", id );
                return this;
            }

            public Builder setCustomScheme( String scheme )
            {
                _p.put( "ius", scheme );
                return this;
            }

            public Builder setFallbackUrl( Uri url )
            {
                _p.put( "ifl", url );
                return this;
            }

            public Builder setIpadFallbackUrl( Uri url )
            {
                _p.put( "ipfl", url );
                return this;
            }

            public Builder setMinimumVersion( String version )
            {
                _p.put( "imv", version );
                return this;
            }

            public IosParameters build()
            {
                return _p;
            }
        }
    }

    public static final class GoogleAnalyticsParameters extends Params
    {
        public static final class Builder
        {
            private final GoogleAnalyticsParameters _p = new GoogleAnalyticsParameters();

            public Builder setCampaign( String v )
            {
                _p.put( "utm_campaign", v );
                return this;
            }

            public Builder setContent( String v )
            {
                _p.put( "utm_content", v );
                return this;
            }

            public Builder setMedium( String v )
            {
                _p.put( "utm_medium", v );
                return this;
            }

            public Builder setSource( String v )
            {
                _p.put( "utm_source", v );
                return this;
            }

            public Builder setTerm( String v )
            {
                _p.put( "utm_term", v );
                return this;
            }

            public GoogleAnalyticsParameters build()
            {
                return _p;
            }
        }
    }

    public static final class ItunesConnectAnalyticsParameters extends Params
    {
        public static final class Builder
        {
            private final ItunesConnectAnalyticsParameters _p = new ItunesConnectAnalyticsParameters();

            public Builder setAffiliateToken( String v )
            {
                _p.put( "at", v );
                return this;
            }

            public Builder setCampaignToken( String v )
            {
                _p.put( "ct", v );
                return this;
            }

            public Builder setProviderToken( String v )
            {
                _p.put( "pt", v );
                return this;
            }

            public ItunesConnectAnalyticsParameters build()
            {
                return _p;
            }
        }
    }

    public static final class SocialMetaTagParameters extends Params
    {
        public static final class Builder
        {
            private final SocialMetaTagParameters _p = new SocialMetaTagParameters();

            public Builder setDescription( String v )
            {
                _p.put( "sd", v );
                return this;
            }

            public Builder setImageUrl( Uri v )
            {
                _p.put( "si", v );
                return this;
            }

            public Builder setTitle( String v )
            {
                _p.put( "st", v );
                return this;
            }

            public SocialMetaTagParameters build()
            {
                return _p;
            }
        }
    }
}
