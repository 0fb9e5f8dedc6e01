#!/usr/bin/env bash
# Starts the app under Robolectric as a phone would run it (the host stand-in,
# stubs/com/galvavia/androidcctv/host/AppHost.kt), driven one step a line from stdin.
# usage: ./start.sh [FOLDER]   FOLDER: JPEG files for the camera stand-in's frames (drawn ones without it)
set -euo pipefail
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Dframes="${1:-}" \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.galvavia.androidcctv.host.AppHost
