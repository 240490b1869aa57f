#!/usr/bin/env bash
# Compiles the named Java files (and whatever they reference through the source path) with javac
# against the prepared class path, printing javac's errors; writes nothing into the project.
# Usage: BUILD=/tmp/me-target tools/compile-check.sh FILE...   (BUILD defaults to target)
set -uo pipefail
cd "$(dirname "$0")/.."
build=${BUILD:-target}
[ -f "$build/resources.ap_" ] || bash tools/android-prepare.sh "$build" >/dev/null
cp_file="$build/classpath.txt"
[ -s "$cp_file" ] || mvn -q -B -o dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$cp_file" -Dbuild.dir="$build" >/dev/null
out=$(mktemp -d)
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 -source 8 -target 8 -proc:none -d "$out" \
  -cp "$build/classes:$(cat "$cp_file")" \
  -sourcepath "src/main/java:stubs:$build/generated-sources/r" "$@" 2>&1 | grep -v '^warning\|^Note:\|^1 warning'
rm -rf "$out"
