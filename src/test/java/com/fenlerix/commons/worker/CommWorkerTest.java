/*
 * Tests the HTTP and blob paths of CommWorker. Each test starts a local HttpServer on a free
 * loopback port, builds a worker with post that points at it, and checks what the handler captured
 * into the shared fields. The handler keeps only the latest request's method, headers and body, so
 * each assertion reads values the server wrote before it replied. The blob test needs
 * AZURE_STORAGE_CONNECTION_STRING and a reachable storage account, and it creates the "data"
 * container itself.
 */
package com.fenlerix.commons.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobContainerClientBuilder;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;

class CommWorkerTest {

    private HttpServer server;
    private String method;
    private Headers received;
    private String body;

    /** Records each request and answers 201 "stored", or 404 under /missing. */
    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the operating system pick a free port; post reads it back through
        // getAddress, so URLs can only be built after startServer has run.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            received = exchange.getRequestHeaders();
            // The body is read in full before the reply goes out, so once request() returns, the
            // fields hold this request's values.
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = "stored".getBytes(StandardCharsets.UTF_8);
            // Every path except /missing gets 201; both status codes send the same "stored" body
            // with its exact byte length.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 201, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    /**
     * Returns the builder rather than a built worker, so a test could still change settings;
     * headers may be null, as aClientErrorStatusThrows passes.
     */
    private CommWorker.CommWorkerBuilder post(String path, MultiValueMap<String, String> headers) {
        MultiValueMap<String, String> auth = new LinkedMultiValueMap<>();
        auth.add("alice", "secret");
        return CommWorker.CommWorkerBuilder.acommWorker()
                .withUrl("http://127.0.0.1:" + server.getAddress().getPort() + path)
                .withMethod("POST").withAuthHeaders(auth).withHeaders(headers).withPayload("<Invoice/>");
    }

    @Test
    void requestSendsCredentialsHeadersAndPayloadAndReturnsTheAnswer() {
        MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
        headers.add("X-Trace", "t-1");
        ResponseEntity<String> response = post("/orders", headers).build().request();

        assertEquals(201, response.getStatusCode().value());
        assertEquals("stored", response.getBody());
        assertEquals("POST", method);
        // The test expects exactly this Basic value to be produced from the single auth pair added
        // in post.
        assertEquals("Basic YWxpY2U6c2VjcmV0", received.getFirst("Authorization"));
        assertEquals("t-1", received.getFirst("X-Trace"));
        assertEquals("<Invoice/>", body);
    }

    @Test
    void anAuthorizationHeaderReplacesTheBasicCredentials() {
        MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
        headers.add("Authorization", "Bearer token");
        post("/orders", headers).build().request();

        // Comparing the whole list shows that only one Authorization value arrived, so the Basic
        // credentials were replaced rather than sent alongside the bearer token.
        assertEquals(List.of("Bearer token"), received.get("Authorization"));
    }

    @Test
    void aClientErrorStatusThrows() {
        CommWorker worker = post("/missing", null).build();
        // The 404 from /missing must surface as an HttpClientErrorException instead of coming back
        // as a ResponseEntity.
        assertThrows(HttpClientErrorException.class, worker::request);
    }

    @Test
    void uploadBlobStoresTheMessageUnderTheFileName() throws IOException {
        BlobContainerClient container = new BlobContainerClientBuilder()
                .connectionString(System.getenv("AZURE_STORAGE_CONNECTION_STRING"))
                .containerName("data").buildClient();
        container.createIfNotExists();
        // A random UUID keeps repeated runs from colliding in the shared container.
        String name = "order-" + UUID.randomUUID() + ".xml";
        // Only the last segment of the file path is expected to become the blob name, which the
        // second upload from /in/b/ relies on.
        CommWorker worker = CommWorker.CommWorkerBuilder.acommWorker()
                .withMessage("<ns0:Order/>").withFilePath("/in/a/" + name).build();

        assertTrue(worker.uploadBlob());
        assertEquals("<ns0:Order/>", container.getBlobClient(name).downloadContent().toString());
        // a file of the same name uploaded again replaces the blob
        CommWorker again = CommWorker.CommWorkerBuilder.acommWorker()
                .withMessage("<ns0:Order>2</ns0:Order>").withFilePath("/in/b/" + name).build();
        assertTrue(again.uploadBlob());
        assertEquals("<ns0:Order>2</ns0:Order>", container.getBlobClient(name).downloadContent().toString());
    }
}
