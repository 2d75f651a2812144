#!/usr/bin/env bash
# Builds the library and runs every test, with Azurite standing in for Azure Blob Storage on 127.0.0.1:10000.
set -eu
cd "$(dirname "$0")"
npm ci --no-audit --no-fund
setsid npx azurite-blob --silent --disableTelemetry --inMemoryPersistence --blobHost 127.0.0.1 --blobPort 10000 &
AZURITE_PID=$!
# setsid gives Azurite its own process group, so this stops npx and the node process it starts
trap 'kill -- -"$AZURITE_PID" 2>/dev/null || true' EXIT
for _ in $(seq 60); do
    (exec 3<>/dev/tcp/127.0.0.1/10000) 2>/dev/null && break
    sleep 1
done
export AZURE_STORAGE_CONNECTION_STRING=UseDevelopmentStorage=true
mvn -B test
