/*
 * Decides whether the app is signed with a debug key and caches the answer in a static Boolean.
 * The first call inspects each signing certificate obtained from PackageManager. Later calls
 * return the cached value without querying again.
 */
package com.bosch.kitchenexperience.droid.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class ConfigurationUtils
{
	private static final X500Principal DEBUG_DN = new X500Principal(
			"CN=Android Debug,O=Android,C=US");

	/**
	 * Null until the first call computes and stores the answer.
	 */
	private static Boolean _isDevelopmentBuild;
	
	public static boolean isDevelopmentBuild(Context context)
	{
		if(_isDevelopmentBuild == null)
		{
			try
			{   PackageManager packageManager = context.getPackageManager();   
				PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);   
				Signature[] signatures = packageInfo.signatures;   
				// An app that reports no signatures counts as a development build.
				if(signatures == null || signatures.length == 0)
				{
					return _isDevelopmentBuild = true;
				}
				for(Signature sig : signatures)
				{
					// Quick check against a known signature hash before inspecting the certificate
					if(sig.hashCode() == 348984625)
					{
						return _isDevelopmentBuild = true;
					}

					try
					{
						CertificateFactory cf = CertificateFactory.getInstance("X.509");
						X509Certificate cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(sig.toByteArray()));

						// Matches when the certificate subject equals the Android debug
						// distinguished name in DEBUG_DN; a certificate that fails to parse is
						// skipped.
						if(cert.getSubjectX500Principal().equals(DEBUG_DN))
						{
							return _isDevelopmentBuild = true; 
						}
					}
					catch(CertificateException e)
					{
						// ignore and check the next signature
					}
				}
				_isDevelopmentBuild =  false;
			}
			catch(PackageManager.NameNotFoundException e)
			{
				// If the package cannot be found, false is cached as the answer.
				_isDevelopmentBuild =  false;
			}
		}
		return _isDevelopmentBuild;
	}
}
