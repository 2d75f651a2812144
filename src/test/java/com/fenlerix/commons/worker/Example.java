package com.fenlerix.commons.worker;

import com.azure.storage.blob.BlobContainerClientBuilder;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Shows the library as a caller uses it. Arguments: message, XSD, XSL, target path, URL that
 * accepts a POST. The blob upload goes to AZURE_STORAGE_CONNECTION_STRING.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        XMLWorker xmlWorker = XMLWorker.XMLWorkerBuilder.aXMLWorker().withSourceFilePath(args[0])
                .withXSDPath(args[1]).withTargetXSLFilePath(args[2]).withTargetFilePath(args[3]).build();
        System.out.println("Message type: " + xmlWorker.identifyMsgType());
        System.out.println("Valid: " + xmlWorker.validate());
        System.out.println("Transformed: " + xmlWorker.transform());

        String transformed = Files.readString(Path.of(args[3]));
        CommWorker commWorker = CommWorker.CommWorkerBuilder.acommWorker()
                .withUrl(args[4]).withMethod("POST").withPayload(transformed)
                .withMessage(transformed).withFilePath(args[3]).build();
        System.out.println("Response: " + commWorker.request());

        // the host's part: uploadBlob expects the container to exist
        new BlobContainerClientBuilder().connectionString(System.getenv("AZURE_STORAGE_CONNECTION_STRING"))
                .containerName("data").buildClient().createIfNotExists();
        System.out.println("Uploaded: " + commWorker.uploadBlob());
    }
}
