package fr.lorvetor.certic.circe;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;

import org.apache.commons.codec.binary.Hex;

/**
 * Circe API client
 *
 */
public class CirceClient {
    /**
     * Names of the environment variables that main reads through checkEnvVar.
     */
    public static final String CIRCE_ENDPOINT = "CIRCE_ENDPOINT";
    public static final String CIRCE_SECRET = "CIRCE_SECRET";
    public static final String CIRCE_APP_UUID = "CIRCE_APP_UUID";
    /**
     * Poll defaults, in milliseconds. A result is requested about every 5 s, and polling gives up
     * once more than 30 s have passed since the first request.
     */
    public static final long DEFAULT_INTERVAL = 5000;
    public static final long DEFAULT_TIMEOUT = 30000;
    public static final String DEFAULT_RESULT_FILENAME = "results.tar.gz";
    public static final String POLL_CMD_ARG = "-poll";
    static Logger logger = CirceLogger.getLogger();

    /**
     * Must name an algorithm known to javax.crypto.Mac. Otherwise hmac logs the error and returns
     * null, and that null ends up in the Authorization header.
     */
    public static String HMAC_ALGORITM = "HmacSHA256";

    private String endPoint;
    private String secretKey;
    private String applicationUID;

    public CirceClient(String endPoint, String secretKey, String applicationUID) {
    	this.endPoint = endPoint;
    	this.secretKey = secretKey;
    	this.applicationUID = applicationUID;
    }

    public CirceJob makeNewJob() {
        return new CirceJob();
    }

    /**
     * Send the job to the server using the transformation service
     * The transformation is asynchronous : you need to call {@link #pollJob(CirceJob) pollJob }
     * using the job uuid to check for the result and store it in the local file system.
     *
     * @param job
     * @throws CirceClientException
     */
    public void sendJob(CirceJob job) throws CirceClientException {
        // With no destination and no wait, the job is only submitted and its uuid is stored for a
        // later pollJob.
        sendJob(job, null, false);
    }
    /**
     * Send the job to the server using the transformation service
     * @param job           job to send
     * @param wait          should wait until job result or not
     * @throws CirceClientException
     */
    public void sendJob(CirceJob job, boolean wait) throws CirceClientException {
        try {
            // When waiting, a temp file only provides a destination path; writeArchive overwrites
            // it with the result body.
            sendJob(job, wait ? File.createTempFile("circe-", ".tar.gz").getAbsolutePath() : null, wait);
        } catch (IOException e) {
            logger.severe(e.getMessage());
            throw new CirceClientException(e.getMessage());
        }
    }

    /**
     * Send job to the server
     *
     * @param job Job to send
     * @param destinationFile Resulting archive
     * @param wait wait for job result or not
     * @throws CirceClientException
     */
    public void sendJob(CirceJob job, String destinationFile, boolean wait) throws CirceClientException {

        try {
            // makeArchive returns null on failure. The resulting exception is caught below and
            // rethrown as a CirceClientException.
            File archiveFile = job.makeArchive();
             byte[] data = Files.readAllBytes(archiveFile.toPath());

            // The signature covers exactly the bytes sent as the body, so the data must not change
            // between signing and posting.
            String jobHash = hmac(data, this.secretKey);

            logger.info("ArchiveFile = " + archiveFile.getAbsolutePath());
            logger.info("HMAC = " + jobHash);

            // Blocking mode: a 200 response body is written out as the result archive, so it is
            // read as bytes.
            if (wait) {
                // This throw is inside the try, so it is caught below and rewrapped with the same
                // message.
                if (destinationFile == null)
                    throw new CirceClientException("Destination file cannot be null when wait is true");

                HttpResponse<byte[]> response =
                    Unirest.post(endPoint + "job/?block=1")
                           .body(data)
                           .header("Authorization", this.applicationUID + " " + jobHash)
                           .asBytes();
                int status = response.getStatus();
                if (status == 200) {
                    // The uploaded archive is not deleted in this branch; the job's
                    // removeTempFiles deletes it.
                    job.setResultFile(writeArchive(destinationFile, response));
                } else if (status == 403) {
                    logger.severe("403 - Access denied = " + response.getBody());
                    throw new CirceClientException("403 - Access denied = " + response.getBody());
                } else {
                    logger.severe("Job sent error / http status = " + response.getStatus() + "/" + response.getBody());
                    throw new CirceClientException("Job sent error / http status = " + response.getStatus() + "/" + response.getBody());
                }
            }
            else {
                // Non-blocking mode: a 200 response body is the job uuid that pollJob needs.
                HttpResponse<String> response =
                    Unirest.post(endPoint + "job/")
                           .body(data)
                           .header("Authorization", this.applicationUID + " " + jobHash)
                           .asString();
                logger.info("Status " + response.getStatus() + " - Job UID = " + response.getBody());
                switch (response.getStatus()) {
                case 200:
                    job.setUuid(response.getBody());
                    // Once the server has accepted the job, the uploaded archive is dropped. A
                    // failed delete is only logged.
                    boolean deleted = archiveFile.delete();
                    logger.info("Try do delete archive " + archiveFile.getAbsolutePath() + " -> " + (deleted ? "true" : "false"));
                    break;
                case 403:
                    throw new CirceClientException("403 - Access denied = " + response.getBody());
                default:
                    throw new CirceClientException("Job sent error / http status = " + response.getStatus() + "/" + response.getBody());
                }
            }
        } catch (Exception e) {
            // Every failure leaves as a CirceClientException carrying only the message, including
            // the ones thrown above.
            logger.severe(e.getMessage());
            throw new CirceClientException(e.getMessage());
        }
    }

    /**
     * Polls the server for the job UUID and wait for the result
     * The results will be saved in file [current directory]/results.tar.gz
     * update the job with the resulting tar file
     *
     * @param job circe job
     * @throws CirceClientException the exception
     */
    public synchronized void pollJob(CirceJob job) throws CirceClientException {
    	// Defaults to results.tar.gz in the working directory, which is overwritten on each call.
    	String fileName = System.getProperty("user.dir") + System.getProperty("file.separator") + CirceClient.DEFAULT_RESULT_FILENAME; 
        pollJob(job, fileName,  CirceClient.DEFAULT_INTERVAL, CirceClient.DEFAULT_TIMEOUT);
    }
    /**
     * Polls the server for the job UUID and wait for the result
     * The result will be saved in the destination file
     * update the job with the resulting tar file
     *
     * @param job circe job
     * @param destinationFile resulting tar file
     * @param interval interval between poll in ms
     * @throws CirceClientException the exception
     */
    public synchronized void pollJob(CirceJob job, String destinationFile, long interval) throws CirceClientException {
        pollJob(job, destinationFile, interval, CirceClient.DEFAULT_TIMEOUT);
    }
    /**
     * Polls the server for the job UUID and wait for the result
     * update the job with the resulting tar file
     *
     * @param job circe job
     * @param destinationFile resulting tar file
     * @param interval interval between poll in ms
     * @param timeout job result query timeout in ms
     * @throws CirceClientException the exception
     */
    public synchronized void pollJob(CirceJob job, String destinationFile, long interval, long timeout) throws CirceClientException {
        // A job without a uuid is first submitted in non-blocking mode, so this call then polls
        // for that new job.
        if (job.getUuid() == null) {
            logger.info("Job with no UUID - Will Send JOB first");
            this.sendJob(job);
            logger.info("UUID = " + job.getUuid());
        }
        // The timeout is measured from here, so time spent sending the job does not count. The
        // poll signature is the HMAC of the uuid bytes, not of any archive.
        long start = System.currentTimeMillis();
        // Computes hmac value for polling authorization
        String hash = hmac(job.getUuid().getBytes(), secretKey);
        try {
            while (true) {
                HttpResponse<byte[]> response = Unirest.get(this.endPoint + "job/" + job.getUuid())
                                                       .header("Authorization", this.applicationUID + " " + hash)
                                                       .asBytes();

                logger.info(this.endPoint + "job/" + job.getUuid() + " / Poll query status " + response.getStatus());

                // Any other status, such as 403 or 404, is treated as not ready and retried until
                // the timeout.
                if (response.getStatus() == 200) {
                    logger.info("Poll success for job " + job.getUuid());
                    job.setResultFile(writeArchive(destinationFile, response));
                    return;
                }
                long now = System.currentTimeMillis();
                logger.info("Result not ready for job " + job.getUuid() + " - wait " + interval + " ms.");
                // The check runs after each request, so at least one request is always made. With
                // the defaults, requests go out near 0, 5, 10 … 30 s, and the one near 30 s is the
                // last.
                if (now - start > timeout) {
                    logger.severe("Cannot poll job result - UUID = " + job.getUuid());
                    throw new CirceClientException("Poll Job Result Timeout [ uuid = " + job.getUuid() + "]");
                }
                // An interrupt during the sleep ends polling with a CirceClientException.
                Thread.sleep(interval);
            }
        } catch (Exception e) {
            logger.severe(e.getMessage());
            throw new CirceClientException(e.getMessage());
        }
    }

    /**
     * Creates or truncates the destination and writes the whole body in one call.
     */
    private File writeArchive(String destinationPath, HttpResponse<byte[]> response)
            throws CirceClientException {
        try (FileOutputStream stream = new FileOutputStream(destinationPath)) {
            stream.write(response.getBody());
            File f = new File(destinationPath);
            logger.info("Result file stored at : "  + f.getAbsolutePath());
            return f;
        } catch (IOException e) {
            logger.severe(e.getMessage());
            throw new CirceClientException(e.getMessage());
        }
    }

    /**
     * Queries the server for available transformations
     * @return the list of available transformations
     */
    public List<CirceTransformation> getAvailableTransformations() {
        try {
            List<CirceTransformation> transformations = new ArrayList<CirceTransformation>();
            // The transformation list is requested without an Authorization header.
            HttpResponse<String> response = Unirest.get(String.format("%stransformations/", endPoint)).asString();

            ObjectMapper mapper = new ObjectMapper();
            // The expected JSON is an object keyed by transformation name. Each value is an object
            // with label, help and options.
            HashMap<String, HashMap> transformationMap = mapper.readValue(response.getBody(), new TypeReference<HashMap<String, HashMap>>(){});
            Set<String> keys = transformationMap.keySet();
            for (String k: keys) {
               CirceTransformation transformation = new CirceTransformation(k);
               HashMap<String, Object> descMap = transformationMap.get(k);
               // label and help must be present in each entry; options is passed through as given
               // and may be null.
               CirceTransformationDescription description = new CirceTransformationDescription(descMap.get("label").toString(), descMap.get("help").toString(), (ArrayList<String>)descMap.get("options"));
               transformation.setDescription(description);
               transformations.add(transformation);
            }
            return transformations;
         } catch (JsonProcessingException e) {
            logger.severe(e.getMessage());
            return new ArrayList<CirceTransformation>();
         }
    }

    /**
     * HMAC signing mechanism
     * @param data Data to hash
     * @param secret Secret
     * @return hash string
     */
    public static String hmac(byte[] data, String secret) {
        // HMAC-SHA256 keyed with the UTF-8 bytes of the secret, returned as hex.
        return hmac(data, secret, HMAC_ALGORITM);
    }
    /**
     * HMAC signing mechanism
     * @param data Data to hash
     * @param secret Secret
     * @param algorithm HMAC algorithm like HmacSHA256
     * @return hash string
     */
    public static String hmac(byte[] data, String secret, String algorithm) {
        try {
            Mac shaHMAC = Mac.getInstance(algorithm);
            SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes("UTF-8"), shaHMAC.getAlgorithm());
            shaHMAC.init(secretKey);
            // For HmacSHA256, the 32-byte digest becomes 64 lowercase hex characters.
            return Hex.encodeHexString(shaHMAC.doFinal(data));
        } catch (NoSuchAlgorithmException | InvalidKeyException | IOException ex) {
        	logger.severe(ex.getMessage());
            // Callers get null on failure, not an exception.
            return null;
        }
    }

    /**
     * Two modes. "-poll UUID" only fetches a result. Otherwise the first argument is
     * comma-separated paths and the second is comma-separated transformation names.
     */
    public static void main(String[] args) {
        try {
            if (args.length != 2) {
                System.err.println("\n=======================================\n");
                System.err.println("\nUsage : \n Transfo : \n\t$java -jar circe-java-client.jar [comma-separated source files] [comma-separated transformations]\n Get job result : \n\t$java -jar circe-java-client.jar -poll [JOB_UUID]\n");
                System.err.println("\n=======================================\n");
                System.exit(-1);
            }

            // All three variables are required in both modes, before any argument is used.
            String endPoint = checkEnvVar(CirceClient.CIRCE_ENDPOINT);
            String secret = checkEnvVar(CirceClient.CIRCE_SECRET);
            String appUuid = checkEnvVar(CirceClient.CIRCE_APP_UUID);

            // Only get results
            if (args[0].equals(CirceClient.POLL_CMD_ARG)) {
                CirceClient client = new CirceClient(endPoint, secret, appUuid );
                CirceJob job = new CirceJob();
                job.setUuid(args[1]);
                client.pollJob(job);
            }
            else {
                String[] filePaths = args[0].split(",");
                String[] transformations = args[1].split(",");


                CirceClient client = new CirceClient(endPoint, secret, appUuid );
                CirceJob job = new CirceJob();
                for (String transformationName: transformations)
                    job.addTransformation(new CirceTransformation(transformationName));

                // Every path is checked for existence before anything is sent; directories are
                // expanded by addFile.
                for (String s: filePaths) {
                    File f = new File(s);
                    if (!f.exists())
                        throw new CirceClientException("File " + f.getAbsolutePath() + " does not exist");
		            job.addFile(f);
                }
                // The job has no uuid, so pollJob submits it first, then writes results.tar.gz in
                // the working directory.
                client.pollJob(job);
                System.out.println("\nDone - Result file : " + CirceClient.DEFAULT_RESULT_FILENAME + "\n");
            }
        }
        catch (CirceClientException cce) {
            // Exit status -1 is seen as 255 by POSIX shells.
            System.err.println("\nCirce java client error = " + cce.getMessage() + "\n");
            System.exit(-1);
        }
    }

    public static String checkEnvVar(String env) throws CirceClientException {
        String envValue = System.getenv(env);
        if (envValue == null)
            throw new CirceClientException("Please set env var " + env);
        return envValue;
    }

}
