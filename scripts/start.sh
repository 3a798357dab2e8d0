#!/usr/bin/env bash
# Starts the app the way its host does: the stand-in platform from stubs/ on a local port, then
# Robolectric launching the manifest's launcher activity against it (StartApp prints the screen).
set -euo pipefail
cd "$(dirname "$0")/.."
port=${1:-8089}
java stubs/platform/standin/StandinServer.java "$port" stubs/platform/standin/platform-data.xml &
server=$!
trap 'kill $server' EXIT
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Drecargat.platform="http://127.0.0.1:$port/tae"
