#!/usr/bin/env bash
# The start: builds what it needs, then runs MainActivity under Robolectric with two stand-in
# readers (stubs/es/dalribex/android/stubs/Start.java). Plugin calls come one a line on standard
# input; Capacitor's replies go to standard output, the app's log to standard error.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test \
  -Dmdep.outputFile=target/start.classpath </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath)" es.dalribex.android.stubs.Start
