#!/usr/bin/env bash
# Compiles the whole tree (the pom's excluded files too) and prints the error count per file,
# most first, then the total: what is left before every first-commit file is in the build.
# BUILD_DIR=/tmp/x tools/compile-errors.sh builds in another folder (parallel work).
set -euo pipefail
cd "$(dirname "$0")/.."
t=${BUILD_DIR:-$PWD/target}
mvn -B -q generate-sources dependency:build-classpath -Dbuild.dir="$t" -Dmdep.outputFile="$t/classpath.txt" >/dev/null
out=$t/compile-all; rm -rf "$out"; mkdir -p "$out"
find src/main/java stubs/android "$t/generated-sources/r" -name '*.java' > "$t/all-sources.txt"
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 --release 17 -proc:none -d "$out" \
  -cp "$t/classes:$(cat "$t/classpath.txt")" @"$t/all-sources.txt" > "$t/compile-errors.txt" 2>&1 || true
errs=$(grep -oE '^[^ :]+\.java:[0-9]+: error' "$t/compile-errors.txt" | cut -d: -f1 || true)
[ -z "$errs" ] || sort <<<"$errs" | uniq -c | sort -rn
echo "total: $(grep -c . <<<"$errs" || true) errors in $(sort -u <<<"$errs" | grep -c . || true) files (messages: $t/compile-errors.txt)"
