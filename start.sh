#!/bin/bash
# Starts the backend stand-in, then the app's launcher activity under Robolectric, and prints what its
# screen shows. Every request for the app's fixed addresses goes through the proxy setting to the stand-in.
set -euo pipefail
cd "$(dirname "$0")"
port="${1:-18090}"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
java -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -Drobolectric.usePreinstrumentedJars=false \
  com.calmelin.testing.StartApp
