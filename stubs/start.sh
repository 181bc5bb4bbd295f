#!/bin/bash
# The start command: builds what is needed, starts the stand-in server (its log, with the verify
# codes it would have sent by SMS, goes to target/stub-server.log), and runs the app under
# Robolectric through stubs/host, which reads commands from standard input (see the README).
set -e
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests test-compile dependency:build-classpath \
    -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
CP="target/test-classes:target/classes:$(cat target/classpath.txt)"
java -cp "$CP" stub.server.StubServer data=target/stub-data keystore=target/stub-server.jks \
    > target/stub-server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
for i in $(seq 100); do (echo > /dev/tcp/127.0.0.1/80) 2>/dev/null && break; sleep 0.1; done
java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.bindRealServices=true \
    -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/stub-server.jks \
    -Djavax.net.ssl.trustStorePassword=changeit -Djava.library.path=target/native \
    -cp "$CP" org.junit.runner.JUnitCore stub.host.Host
