#!/bin/sh
# Starts the app under Robolectric from its launcher and reads commands on standard input
# (see README). Build output goes to standard error.
cd "$(dirname "$0")" || exit 1
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt -Dmdep.includeScope=test </dev/null >&2 || exit 1
exec java $AVS_JAVA_OPTS -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/test-cp.txt)" \
	com.taltavik.athome.avs.AppDriver
