#!/usr/bin/env bash
# Compiles the whole tree (the pom's excluded files too) and prints the error count per file,
# most first, then the total: what is left before every first-commit file is in the build.
# Usage: tools/compile-errors.sh [-v]   (-v also prints javac's messages to target/compile-errors.txt)
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
out=target/compile-all; rm -rf "$out"; mkdir -p "$out"
find src/main/java stubs/android target/generated-sources/r -name '*.java' > target/all-sources.txt
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 --release 17 -proc:none -d "$out" \
  -cp "target/classes:$(cat target/classpath.txt)" @target/all-sources.txt > target/compile-errors.txt 2>&1 || true
grep -oE '^[^ :]+\.java:[0-9]+: error' target/compile-errors.txt | cut -d: -f1 | sort | uniq -c | sort -rn
echo "total: $(grep -cE '^[^ :]+\.java:[0-9]+: error' target/compile-errors.txt) errors in $(grep -oE '^[^ :]+\.java:[0-9]+: error' target/compile-errors.txt | cut -d: -f1 | sort -u | wc -l) files (messages: target/compile-errors.txt)"
