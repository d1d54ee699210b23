/*
 * Builds the registration request URL from a fixed template whose "<server>" placeholder is
 * replaced with the balancer id. The static create makes a Builder holding a new RegistrationUrl;
 * each setter adds or removes a query parameter on it, usually dropping the parameter when the
 * value is empty or false. The force flag is held until get(), which appends it and hands over the
 * URL, leaving the builder empty.
 */
package com.dorsaza.radarnow.api.networking;

import android.text.TextUtils;

import com.dorsaza.lib.Scrambler;
import com.dorsaza.radarnow.core.consts.ServerConsts;

public class RegistrationUrl
		extends UrlFormatter
		implements ServerConsts
{

	public RegistrationUrl()
	{
		super( "https://weather-service.example/register.pl" );
	}

	public static Builder create( int balancerId )
	{
		return new Builder().create().setBalancer( balancerId );
	}

	public static class Builder
	{
		private boolean forceRegistration;
		private RegistrationUrl result;

		protected Builder create()
		{
			result = new RegistrationUrl();
			return this;
		}

		public Builder setBalancer( int balancerId )
		{
			result.addReplacement( "<server>", balancerId );
			return this;
		}

		/**
		 * The parameter is added and then removed when empty, so a new registration sends no rid.
		 */
		public Builder setRid( String rid )
		{
			result.addParam( "rid", rid );
			if ( TextUtils.isEmpty( rid ) )
			{
				result.removeParam( "rid" );
			}
			return this;
		}

		public Builder setAid( String originalAid )
		{
			// Only the scrambled form of the device id goes into the URL.
			String aid = Scrambler.scramble( originalAid );
			result.addParam( "aid", aid );
			return this;
		}

		public Builder setVersion( String version )
		{
			result.addParam( "ver", version );
			return this;
		}

		public Builder setResolution( String resolution )
		{
			result.addParam( "size", resolution );
			return this;
		}

		public Builder setForceRegistration( boolean forceRegistration )
		{
			this.forceRegistration = forceRegistration;
			return this;
		}

		public Builder setTimeSinceLaunch( long timeSinceLaunch )
		{
			result.addParam( "sl", String.valueOf( timeSinceLaunch ) );
			return this;
		}

		public Builder setSeed( String seed )
		{
			result.addParam( "s", seed );
			return this;
		}

		public Builder setUnlockCode( String unlockCode )
		{
			result.addParam( "ucd", unlockCode );
			if ( TextUtils.isEmpty( unlockCode ) )
			{
				result.removeParam( "ucd" );
			}
			return this;
		}

		public Builder setStartTrial( boolean startTrial )
		{

			if ( startTrial )
			{
				result.addParam( "rtp", "1" );
			}
			else
			{
				result.removeParam( "rtp" );
			}
			return this;
		}

		public Builder setOrderId( String orderId )
		{
			if ( ! TextUtils.isEmpty( orderId ) )
			{
				result.addParam( "orderId", orderId );
			}
			else
			{
				result.removeParam( "orderId" );
			}
			return this;
		}

		/**
		 * Both values are needed; if either is null, both parameters are removed.
		 */
		public Builder setPurchaseDetails( String signedData, String signature )
		{
			if ( signedData != null && signature != null )
			{
				result.addParam( "signedData", signedData );
				result.addParam( "signature", signature );
			}
			else
			{
				result.removeParam( "signedData" );
				result.removeParam( "signature" );
			}
			return this;
		}

		public Builder setPending( boolean isPending )
		{
			if ( isPending )
			{
				result.addParam( "pending", "1" );
			}
			else
			{
				result.removeParam( "pending" );
			}
			return this;
		}

		public Builder setAccounts( String accounts )
		{
			if ( ! TextUtils.isEmpty( accounts ) )
			{
				result.addParam( "accountId", accounts );
			}
			else
			{
				result.removeParam( "accountId" );
			}
			return this;
		}

		/**
		 * The finally block nulls the field after the return value is taken, so the builder is
		 * single-use, and later setter calls would throw NullPointerException.
		 */
		public RegistrationUrl get()
		{
			if ( forceRegistration )
			{
				result.addParam( "force", "yes" );
			}
			try
			{
				return result;
			}
			finally
			{
				result = null;
			}
		}
	}
}
