/*
 * Builds time-limited signed GET URLs for S3 objects using the jets3t library. Credentials come
 * from the aws properties loaded once at class initialisation, or from a fixed string in DB test
 * cases, where the clock is also pinned for repeatable output. Signing is retried until the
 * signature has no encoded '+'.
 */
package common.web;

import common.Common;
import common.Workdir;

import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.jets3t.service.S3Service;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.security.AWSCredentials;

/**
 * SignedURL code
 */
public class AmazonS3 {
    private static final Properties AWS_PROPS = Workdir.loadProperties("aws", false);

    private static final String AWS_ACCESS_KEY_ID = AWS_PROPS.getProperty("awsAccessKeyId");
    private static final String AWS_SECRET_ACCESS_KEY = AWS_PROPS.getProperty("awsSecretAccessKey");
    private static final long DEFAULT_EXPIRES_IN_MILLS = TimeUnit.MINUTES.toMillis(30);

    private static final long MAX_RETRIES = 50;
    private static final String DUMMY_KEY_FOR_TEST = "dummy";

    /**
     * Throws IllegalStateException if credentials are missing or 50 attempts all produce a '+' in
     * the signature.
     */
    public String getS3Url(String s3Key) {
        boolean dbTestCase = Common.isDbTestCase();
        String awsAccessKeyId = dbTestCase ? DUMMY_KEY_FOR_TEST : AWS_ACCESS_KEY_ID;
        String awsSecretAccessKey = dbTestCase ? DUMMY_KEY_FOR_TEST : AWS_SECRET_ACCESS_KEY;

        try {
            if ((awsAccessKeyId == null) || (awsSecretAccessKey == null)) {
                throw new S3ServiceException("awsAccessKeyId and/or awsSecretAccessKey not defined in aws.properties");
            }

            AWSCredentials awsc = new AWSCredentials(awsAccessKeyId, awsSecretAccessKey);

            // Use a deterministic time if this is a testcase
            long now = dbTestCase ? 0 : System.currentTimeMillis();

            for (int i = 0; i < MAX_RETRIES; i++) {
                // Retry until we get a signature that doesn't have an urlencoded '+' in it
                String result = S3Service.createSignedGetUrl("acme-bucket", s3Key, awsc, new Date(now + DEFAULT_EXPIRES_IN_MILLS + i * 1000));

                int begin = result.lastIndexOf("Signature");
                // The search starts at the last "Signature" occurrence, so an encoded '+'
                // elsewhere in the URL (say in the key) does not force a retry.
                int percent = result.indexOf("%2B", begin); // '+' signs are urlencoded
                if (percent < 0)
                    return result;
            }

            throw new S3ServiceException("Retries exceeded");
        } catch (S3ServiceException e) {
            throw new IllegalStateException("Failed to create URL for key " + s3Key, e);
        }
    }


}
