#!/bin/sh
# The README's start: builds the app and runs the launcher (src/launcher) under Robolectric.
# Usage: ./start.sh [screen qualifiers, e.g. xlarge or xhdpi] < commands
cd "$(dirname "$0")" || exit 1
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test </dev/null >&2 || exit 1
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:target/aar/androidx.test.monitor/classes.jar:$(cat target/classpath.txt)" \
    com.ixlaren.siae.Launcher "$@"
