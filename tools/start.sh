#!/usr/bin/env bash
# The start: builds, starts the server stand-in (stubs/server) and launches LandingActivity in
# Robolectric; prints what the screen shows and writes target/screenshots/start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile
mvn -B -q surefire:test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false 2>&1 | grep -E '^(START|SCREEN)|ERROR|Exception'
