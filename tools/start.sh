#!/usr/bin/env bash
# The start: builds, starts the server stand-in (stubs/server) and launches LandingActivity in
# Robolectric; prints what the screen shows and writes target/screenshots/start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile
for c in mpay/apps/mpaywallet/application/WalletApplication mpay/apps/mpaywallet/activities/LandingActivity; do
  if [ ! -f "target/classes/$c.class" ]; then
    echo "START: ${c//\//.} is not in the build yet (README: Not yet in the build); nothing to launch"
    exit 1
  fi
done
mvn -B -q surefire:test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false 2>&1 | grep -E '^(START|SCREEN)|ERROR|Exception' || true
