/*
 * Carries one outbound message and either sends it as an HTTP request or stores it as a blob in
 * Azure Storage. Instances are put together through the nested builder, which fills a scratch
 * worker and copies its fields into a fresh one on build. request() reads url, method, headers,
 * authHeaders and payload, while uploadBlob() reads only message and filePath. A worker can
 * therefore be built for one job with the other job's fields left unset.
 */
package com.fenlerix.commons.worker;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobContainerClientBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class CommWorker {

    private static final Logger LOGGER = LoggerFactory.getLogger("CommWorker");

    private String url;

    private String method;

    private MultiValueMap<String, String> headers;

    private MultiValueMap<String, String> authHeaders;

    private Object payload;

    private boolean isRetryable;

    private String message;

    private String filePath;

    /**
     * Returns whether the blob can be found in the container after the write, not a status taken
     * from the upload call itself; storage errors surface as exceptions from the client.
     */
    public boolean uploadBlob() throws IOException {

        LOGGER.info("Received message to upload --> " + message);
        // the blob is named after the file name of filePath and holds the message content
        InputStream stream = new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8));

        // Only the last path element names the blob, so "/in/a/order.xml" becomes "order.xml".
        // Files with the same name in different directories map to the same blob, and a later
        // upload replaces its content.
        String blobName = Paths.get(filePath).getFileName().toString();

        // Reads the connection string from the AZURE_STORAGE_CONNECTION_STRING environment
        // variable and uses the built-in string only when that variable is unset.
        String conString = System.getenv().getOrDefault("AZURE_STORAGE_CONNECTION_STRING", "AccountName=exampleaccount;AccountKey=<ACCOUNT_KEY>;EndpointSuffix=core.windows.net;DefaultEndpointsProtocol=https;");
        // A new container client is built on every call, always bound to the container named
        // "data".
        BlobContainerClient containerClient = new BlobContainerClientBuilder()
                .connectionString(conString)
                .containerName("data")
                .buildClient();

        BlobClient blobClient = containerClient.getBlobClient(blobName);
        // The true flag lets the upload overwrite an existing blob of the same name instead of
        // failing.
        blobClient.upload(stream, true);

        stream.close();
        // exists() asks the service each time, so the logged value and the returned value come
        // from two separate calls.
        LOGGER.info("Upload status --> " + blobClient.exists());

        return blobClient.exists();

    }

    /**
     * Sends one request and returns the status, headers and body as a string; with Spring's
     * default error handler, 4xx and 5xx replies are thrown as exceptions instead of being
     * returned.
     */
    public ResponseEntity<String> request() {

        HttpHeaders headers = new HttpHeaders();

        // Only the first entry of authHeaders is used, so the map needs at least one entry with a
        // non-empty value list; any further entries are ignored.
        if (authHeaders != null) {
            // first entry holds the user name as key and the password as its first value
            Map.Entry<String, List<String>> firstEntry = authHeaders.entrySet().iterator().next();
            String userName = firstEntry.getKey();
            String password = String.valueOf(firstEntry.getValue().get(0));
            headers.setBasicAuth(userName, password);
        }

        // These are copied after Basic auth is set, so a caller header with the same name,
        // Authorization included, replaces the one built above.
        if (this.headers != null) {
            headers.putAll(this.headers);
        }
        HttpEntity<String> request;
        // The payload is sent as its toString() text; without a payload the request carries
        // headers only.
        if (payload != null) {
            request = new HttpEntity<>(payload.toString(), headers);
        } else {
            request = new HttpEntity<>(headers);
        }

        // method must name an HTTP method such as "POST"; a new RestTemplate is created for each
        // call.
        ResponseEntity<String> response = new RestTemplate().exchange(url, HttpMethod.valueOf(method), request, String.class);

        return response;

    }


    /**
     * Each with-call stores its value in a scratch worker and returns the builder, so calls can be
     * chained in any order before build().
     */
    public static final class CommWorkerBuilder {
        private CommWorker commWorker = new CommWorker();

        public static CommWorkerBuilder acommWorker() {
            return new CommWorkerBuilder();
        }

        public CommWorkerBuilder withUrl(String url) {
            commWorker.url = url;
            return this;
        }

        public CommWorkerBuilder withMethod(String method) {
            commWorker.method = method;
            return this;
        }

        public CommWorkerBuilder withHeaders(MultiValueMap header) {
            commWorker.headers = header;
            return this;
        }

        public CommWorkerBuilder withAuthHeaders(MultiValueMap authHeader) {
            commWorker.authHeaders = authHeader;
            return this;
        }

        public CommWorkerBuilder withPayload(String payload) {
            commWorker.payload = payload;
            return this;
        }

        public CommWorkerBuilder withMessage(String message) {
            commWorker.message = message;
            return this;
        }

        public CommWorkerBuilder withFilePath(String filePath) {
            commWorker.filePath = filePath;
            return this;
        }

        public CommWorkerBuilder withRetryable(Boolean retryable) {
            commWorker.isRetryable = retryable;
            return this;
        }

        /**
         * Copies every field into a new worker, so one builder can produce several instances; the
         * header maps are shared by reference, not copied.
         */
        public CommWorker build() {
            CommWorker commWorker = new CommWorker();
            commWorker.url = this.commWorker.url;
            commWorker.method = this.commWorker.method;
            commWorker.headers = this.commWorker.headers;
            commWorker.authHeaders = this.commWorker.authHeaders;
            commWorker.payload = this.commWorker.payload;
            commWorker.isRetryable = this.commWorker.isRetryable;
            commWorker.message = this.commWorker.message;
            commWorker.filePath = this.commWorker.filePath;
            return commWorker;
        }
    }
}
