#!/usr/bin/env bash
# Runs a Gradle build of an Android project folder with this plugin, like the gradle command line:
#   ./run.sh [--legacy] [-Dandroid.gradle.plugin.version=X.Y.Z] <projectDir> [-Pname=value ...] [task ...]
# --legacy runs the AGP stand-in without its variant API (AGP 3.x/4.x); build first with mvn -q install.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
cp=$(cat "$here/target/run.classpath")
jvm=()
if [ "${1:-}" = "--legacy" ]; then
  shift
  cp=${cp//agp-8.237.1.1004.jar/agp-8.237.1.1004-legacy.jar}
  jvm+=(-Dandroid.gradle.plugin.version=4.2.0)
fi
while [[ "${1:-}" == -D* ]]; do jvm+=("$1"); shift; done
exec java --add-opens java.base/java.lang=ALL-UNNAMED "${jvm[@]}" -cp "$here/target/classes:$cp" \
  com.dynatrace.tools.android.host.GradleHost "$@"
