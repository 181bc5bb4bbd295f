#!/bin/bash
# The start command: builds what is needed, starts the stand-in server (its log, with the verify
# codes it would have sent by SMS, goes to <build dir>/stub-server.log), and runs the app under
# Robolectric through stubs/host, which reads commands from standard input (see the README).
# BUILD_DIR picks another build folder than target/ (for a second checkout's build beside this one).
# DEVICE_DATA names a folder that keeps the app's data (chat history, settings) from run to run, as
# a device's storage does; without it each run starts as a fresh install.
set -e
cd "$(dirname "$0")/.."
B=${BUILD_DIR:-target}
mvn -B -q -o -Dbuild.dir="$B" -DskipTests test-compile dependency:build-classpath \
    -Dmdep.outputFile="$B/classpath.txt" -Dmdep.includeScope=test >&2 \
  || mvn -B -q -Dbuild.dir="$B" -DskipTests test-compile dependency:build-classpath \
    -Dmdep.outputFile="$B/classpath.txt" -Dmdep.includeScope=test >&2
CP="$B/test-classes:$B/classes:$(cat "$B/classpath.txt")"
java -cp "$CP" stub.server.StubServer data="$B/stub-data" keystore="$B/stub-server.jks" \
    > "$B/stub-server.log" 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
for i in $(seq 100); do (echo > /dev/tcp/127.0.0.1/80) 2>/dev/null && break; sleep 0.1; done
java --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Drobolectric.bindRealServices=true \
    -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore="$B/stub-server.jks" \
    -Djavax.net.ssl.trustStorePassword=changeit -Djava.library.path="$B/native" \
    -Dstub.host.storage="${DEVICE_DATA:-}" \
    -cp "$CP" org.junit.runner.JUnitCore stub.host.Host
