/*
 * Converts I/O failures into DistributionException codes and sorts download failures into four
 * coarse types. convertIOException decides by exception type, then connectivity, then free space,
 * then falls back to unknown. getDownloadFailureType reads the error code and HTTP response code
 * back out.
 */
package com.bosch.kitchenexperience.droid.utils;

import com.bosch.kitchenexperience.droid.ViewerExceptionCode;
import com.bosch.kitchenexperience.droid.operation.exceptions.DistributionException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.net.ssl.SSLException;

@Singleton
public class ExceptionUtils {

    public enum DownloadFailureType {
        NETWORK,
        FULL_DISK,
        AUTHENTICATION,
        OTHER
    }

    private final NetworkUtils _networkUtils;
    private final FileUtils _fileUtils;

    @Inject
    public ExceptionUtils(NetworkUtils networkUtils, FileUtils fileUtils) {

        _networkUtils = networkUtils;
        _fileUtils = fileUtils;
    }

    /**
     * Order of checks matters: a SocketException on a full disk reports NETWORK_UNAVAILABLE,
     * because disk space is only checked for non-network exceptions while the device is online.
     * The response code is always -1, so a result of this method never classifies as
     * AUTHENTICATION.
     */
    public DistributionException convertIOException(IOException ex) {

        DistributionException distEx = null;

        if (ex instanceof SocketException || ex instanceof UnknownHostException
                || ex instanceof InterruptedIOException || ex instanceof SSLException) {
            distEx = new DistributionException(ViewerExceptionCode.NETWORK_UNAVAILABLE,
                    "No network error", ex, null, -1);
        } else if (!_networkUtils.isOnline()) {
            distEx = new DistributionException(ViewerExceptionCode.NETWORK_UNAVAILABLE,
                    "No network error", ex, null, -1);
        } else if (_fileUtils.getAvailableSpaceOnSdCard() < 30000000L) {
            distEx = new DistributionException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD,
                    "Out of disk space error", ex, null, -1);
        } else {
            distEx = new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR,
                    "Unknown Error", ex, null, -1);
        }

        return distEx;
    }

    public DownloadFailureType getDownloadFailureType(Throwable ex) {

        if (ex instanceof DistributionException) {
            DistributionException distEx = (DistributionException)ex;
            ViewerExceptionCode exCode = distEx.getErrorCode();
            if (exCode == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                // We lost our network connection
                return DownloadFailureType.NETWORK;
            } else if (exCode == ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD) {
                // We ran out of disk space
                return DownloadFailureType.FULL_DISK;
            }
            // Reached only when the code is neither network nor disk; for example, UNKNOWN_ERROR
            // with a 403 response maps to AUTHENTICATION.
            int httpCode = distEx.getResponseCode();
            if (httpCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
                    httpCode == HttpURLConnection.HTTP_FORBIDDEN) {
                // We need to log in
                return DownloadFailureType.AUTHENTICATION;
            }
        }

        // Non-DistributionException throwables, including null, fall through to OTHER.
        return DownloadFailureType.OTHER;
    }

}
