#!/usr/bin/env bash
# The start: builds the app, then runs the stand-in server and the app under Robolectric, driven
# by commands on standard input (see README). Usage: ./start.sh [URI]   (URI: launch with it as data)
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.classpath >&2
exec java --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Dstart.uri="${1:-}" \
  -cp "target/test-classes:target/classes:$(cat target/test.classpath)" com.zalrolix.start.AppStart
